package okhttp3;

/** Test fixture standing in for OkHttp's class. */
public class OkHttpClient {
    public static class Builder {
        int timeout;

        public Builder() {
        }

        public Builder(int timeout) {
            if (timeout < 0) {
                return;
            }
            this.timeout = timeout;
        }

        public OkHttpClient build() {
            return new OkHttpClient();
        }
    }
}
