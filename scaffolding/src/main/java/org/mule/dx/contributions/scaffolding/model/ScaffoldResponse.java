/*
 * Holds the outcome of a scaffolding run as a list of written config URIs and a list of errors,
 * assembled through the nested builder.
 */
package org.mule.dx.contributions.scaffolding.model;

import java.util.ArrayList;
import java.util.List;

public class ScaffoldResponse {
    private List<String> muleConfigUris;
    private List<ScaffoldError> scaffoldErrors;

    public List<ScaffoldError> getScaffoldErrors() {
        return scaffoldErrors;
    }

    public void setScaffoldErrors(List<ScaffoldError> scaffoldErrors) {
        this.scaffoldErrors = scaffoldErrors;
    }

    public List<String> getmuleConfigUris() {
        return muleConfigUris;
    }

    public void setmuleConfigUris(List<String> muleConfigUris) {
        this.muleConfigUris = muleConfigUris;
    }

    public static class ScaffoldResponseBuilder {
        /**
         * Both lists start empty, so a built response has no null list unless null is passed to
         * withMuleConfigUris.
         */
        private List<String> muleConfigUris = new ArrayList<>();
        private List<ScaffoldError> scaffoldErrors = new ArrayList<>();

        public ScaffoldResponseBuilder withMuleConfigUri(String muleConfigUri) {
            this.muleConfigUris.add(muleConfigUri);
            return this;
        }

        public ScaffoldResponseBuilder withError(ScaffoldError error) {
            this.scaffoldErrors.add(error);
            return this;
        }

        public ScaffoldResponseBuilder withMuleConfigUris(List<String> muleConfigUris) {
            // Replaces the list instead of appending to it. URIs added earlier through
            // withMuleConfigUri are dropped, and later ones go into the list passed here.
            this.muleConfigUris = muleConfigUris;
            return this;
        }

        public ScaffoldResponse build() {
            // The response receives the builder's own lists, so calls on the builder after build
            // still change this response.
            ScaffoldResponse response = new ScaffoldResponse();
            response.setmuleConfigUris(this.muleConfigUris);
            response.setScaffoldErrors(this.scaffoldErrors);
            return response;
        }
    }
}
