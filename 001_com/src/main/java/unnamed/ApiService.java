package unnamed;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The cloud device API: one POST per operation, the operation's path relative to the base URL.
 */
public interface ApiService {
    @POST
    Call<ResponseBody> getResponse(@Url String operationPath, @Body RequestBody body);
}
