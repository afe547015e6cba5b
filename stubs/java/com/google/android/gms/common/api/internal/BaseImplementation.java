// Stand-in for Play services' BaseImplementation.ApiMethodImpl (a call on an Api whose result is set once).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class BaseImplementation {
    private BaseImplementation() {
    }

    public abstract static class ApiMethodImpl {
        private final Api api;
        private final GoogleApiClient apiClient;
        private Result result;

        protected ApiMethodImpl(Api api, GoogleApiClient apiClient) {
            this.api = api;
            this.apiClient = apiClient;
        }

        protected abstract Result createFailedResult(Status status);

        protected abstract void doExecute(Api.AnyClient client);

        /**
         * Overwrites any earlier result and notifies nobody; Play services rejects a second result
         * and delivers the first.
         */
        public void setResult(Result result) {
            this.result = result;
        }

        public void setResult(Object result) {
            setResult((Result) result);
        }
    }
}
