/*
 * Turns one service-method invocation into its return value. invoke wraps the request factory, the
 * call arguments, the OkHttp call factory and the response converter in a new OkHttpCall, and the
 * subclass's adapt decides what the caller gets back. DefaultAdapterMethod returns whatever its
 * CallAdapter makes of that call. The two suspend variants adapt the call first and then await it
 * through the Kotlin Continuation passed as the last argument, yielding either the whole response
 * or only the body. Nothing is shared between invocations except the final fields set at
 * construction.
 */
package unnamed;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.KotlinExtensions;

abstract class CallAdapterMethod<ResponseT, ReturnT> extends ServiceMethod<ReturnT> {
    private final Call.Factory callFactory;
    private final Converter<ResponseBody, ResponseT> responseConverter;
    private final RequestFactory retrofit;

    CallAdapterMethod(RequestFactory requestFactory, Call.Factory factory, Converter<ResponseBody, ResponseT> converter) {
        this.retrofit = requestFactory;
        this.callFactory = factory;
        this.responseConverter = converter;
    }

    @Override // unnamed.ServiceMethod
    @Nullable
    final ReturnT invoke(Object[] args) {
        // A fresh OkHttpCall is built on every invoke, so each call of the service method gets its
        // own request from its own args and nothing is reused.
        OkHttpCall call = new OkHttpCall(this.retrofit, args, this.callFactory, this.responseConverter);
        return adapt(call, args);
    }

    /**
     * Subclasses receive the raw args together with the call, because the suspend variants must
     * reach the trailing Continuation in them.
     */
    @Nullable
    protected abstract ReturnT adapt(retrofit2.Call<ResponseT> call, Object[] args);

    /**
     * Non-suspend path: the args are ignored and the CallAdapter alone maps the call to the
     * declared return type.
     */
    static final class DefaultAdapterMethod<ResponseT, ReturnT> extends CallAdapterMethod<ResponseT, ReturnT> {
        private final CallAdapter<ResponseT, ReturnT> callAdapter;

        DefaultAdapterMethod(RequestFactory requestFactory, Call.Factory factory, Converter<ResponseBody, ResponseT> converter, CallAdapter<ResponseT, ReturnT> adapter) {
            super(requestFactory, factory, converter);
            this.callAdapter = adapter;
        }

        @Override // unnamed.CallAdapterMethod
        protected final ReturnT adapt(retrofit2.Call<ResponseT> call, Object[] args) {
            return this.callAdapter.adapt(call);
        }
    }

    /**
     * Suspend path that resumes the caller with the full response rather than only its body.
     */
    static final class ContinuationAdapterMethod<ResponseT> extends CallAdapterMethod<ResponseT, Object> {
        private final CallAdapter<ResponseT, retrofit2.Call<ResponseT>> callAdapter;

        ContinuationAdapterMethod(RequestFactory requestFactory, Call.Factory factory, Converter<ResponseBody, ResponseT> converter, CallAdapter<ResponseT, retrofit2.Call<ResponseT>> adapter) {
            super(requestFactory, factory, converter);
            this.callAdapter = adapter;
        }

        @Override // unnamed.CallAdapterMethod
        protected final Object adapt(retrofit2.Call<ResponseT> call, Object[] args) {
            retrofit2.Call<ResponseT> adapted = this.callAdapter.adapt(call);
            // Precondition: args is non-empty and its last element is the Continuation that Kotlin
            // appends to suspend functions. An empty array throws ArrayIndexOutOfBoundsException,
            // and any other last type throws ClassCastException.
            Continuation continuation = (Continuation) args[args.length - 1];
            try {
                return KotlinExtensions.awaitResponse(adapted, continuation);
            } catch (Exception e) {
                // An exception thrown synchronously is not rethrown here but passed to
                // suspendAndThrow with the same continuation, so it reaches the coroutine through
                // that continuation.
                return KotlinExtensions.suspendAndThrow(e, continuation);
            }
        }
    }

    /**
     * Same flow as ContinuationAdapterMethod, but the caller is resumed with the response body
     * instead of the whole response.
     */
    static final class NullableSuspendAdapterMethod<ResponseT> extends CallAdapterMethod<ResponseT, Object> {
        private final CallAdapter<ResponseT, retrofit2.Call<ResponseT>> callAdapter;
        private final boolean isNullable = false;

        NullableSuspendAdapterMethod(RequestFactory requestFactory, Call.Factory factory, Converter converter, CallAdapter adapter) {
            super(requestFactory, factory, converter);
            this.callAdapter = adapter;
        }

        @Override // unnamed.CallAdapterMethod
        protected final Object adapt(retrofit2.Call<ResponseT> call, Object[] args) {
            retrofit2.Call<ResponseT> adapted = this.callAdapter.adapt(call);
            Continuation continuation = (Continuation) args[args.length - 1];
            try {
                return this.isNullable ? KotlinExtensions.awaitNullable(adapted, continuation) : KotlinExtensions.await(adapted, continuation);
            } catch (Exception e) {
                return KotlinExtensions.suspendAndThrow(e, continuation);
            }
        }
    }
}
