/*
 * Request body holding either one JSON string or form fields, built through buildJson or
 * FormDataBuilder. The type is fixed at creation, and each getter throws IllegalStateException for
 * the other kind.
 */
package org.cocos2dx.cpp.oauth;

import java.util.HashMap;

public class RequestData {

    enum Type {
        JSON, FORM_URLENCODED
    }

    /**
     * Both kinds share this map; JSON is kept under the "json" key.
     */
    private HashMap<String, String> params;
    private Type type;

    private RequestData(Type type) {
        params = new HashMap<String, String>();
        this.type = type;
    }

    public static RequestData buildJson(String json) {
        RequestData data = new RequestData(Type.JSON);
        data.params.put("json", json);
        return data;
    }

    public static FormDataBuilder buildForm() {
        return new FormDataBuilder();
    }

    public static class FormDataBuilder {
        private RequestData requestData;

        public FormDataBuilder() {
            requestData = new RequestData(Type.FORM_URLENCODED);
        }

        /**
         * A repeated key overwrites the earlier value, and HashMap keeps no order.
         */
        public FormDataBuilder addParam(String key, String value)
        {
            requestData.params.put(key, value);
            return(this);
        }

        /**
         * Returns the same instance, so calling addParam after build still changes it.
         */
        public RequestData build() {
            return requestData;
        }
    }

    Type getType() {
        return type;
    }

    HashMap<String, String> getFormParams() {
        if (type != Type.FORM_URLENCODED) {
            throw new IllegalStateException("Asking invalid data type");
        }
        return params;
    }

    String getJson() {
        if (type != Type.JSON) {
            throw new IllegalStateException("Asking invalid data type");
        }
        return params.get("json");
    }
}
