/*
 * Wraps an OkHttp Response together with an optional converted body, and exposes the status code,
 * message and success flag of the raw response. Instances come only from the two factories. Each
 * factory checks the response's success flag against the kind of result it builds.
 */
package unnamed;

import java.util.Objects;

import javax.annotation.Nullable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpResult<T> {
    @Nullable private final T body;
    private final Response response;

    /**
     * Requires a non-null error body and an unsuccessful response, and throws otherwise. The error
     * body is not stored, so getBody returns null for every error result.
     */
    public static <T> HttpResult<T> error(ResponseBody body, Response rawResponse) {
        Objects.requireNonNull(body, "body == null");
        if (rawResponse.isSuccessful()) {
            throw new IllegalArgumentException("rawResponse should not be successful response");
        }
        return new HttpResult<>(rawResponse, null);
    }

    /**
     * The body may be null, but the method throws IllegalArgumentException unless OkHttp reports
     * the response as successful, meaning a 2xx code.
     */
    public static <T> HttpResult<T> success(@Nullable T body, Response rawResponse) {
        if (!rawResponse.isSuccessful()) {
            throw new IllegalArgumentException("rawResponse must be successful response");
        }
        return new HttpResult<>(rawResponse, body);
    }

    private HttpResult(Response response, @Nullable T body) {
        this.response = response;
        this.body = body;
    }

    public final @Nullable T getBody() {
        return body;
    }

    public final int getCode() {
        return this.response.code();
    }

    public final boolean isSuccessful() {
        return this.response.isSuccessful();
    }

    public final String getMessage() {
        return this.response.message();
    }

    @Override
    public final String toString() {
        return this.response.toString();
    }
}
