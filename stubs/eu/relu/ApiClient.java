/*
 * Stand-in for the generated HTTP client of the separately installed segmentation engine. Sends
 * real HTTP requests with the JDK client to the base path the caller sets (the engine runs on
 * this machine), with JSON bodies through Gson: field names in snake_case, enum values as their
 * lower-case names. The engine's own address, licence handshake and answers are not part of this
 * program.
 */
package eu.relu;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import eu.relu.auth.Authentication;
import eu.relu.auth.HttpBearerAuth;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class ApiClient {
    /** Enums go over the wire as their lower-case constant names and are read back ignoring case. */
    private static final TypeAdapterFactory ENUM_NAMES = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            final Class<? super T> raw = type.getRawType();
            if (!raw.isEnum()) {
                return null;
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        out.value(((Enum<?>) value).name().toLowerCase(Locale.ROOT));
                    }
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    String text = in.nextString().replace('-', '_');
                    for (Object constant : raw.getEnumConstants()) {
                        if (((Enum<?>) constant).name().equalsIgnoreCase(text)) {
                            return (T) constant;
                        }
                    }
                    return null;
                }
            };
        }
    };

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapterFactory(ENUM_NAMES)
            .create();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final Map<String, Authentication> authentications = new LinkedHashMap<>();
    private String basePath;

    public ApiClient() {
        authentications.put("ReluAuthentication", new HttpBearerAuth("bearer"));
    }

    public String getBasePath() {
        return basePath;
    }

    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    /** The named scheme, e.g. "ReluAuthentication", or null. */
    public Authentication getAuthentication(String name) {
        return authentications.get(name);
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Sends one request and turns the JSON answer into returnType (null returnType: the answer
     * is ignored). Any answer outside 2xx and any failure to reach the engine become an
     * ApiException. The call blocks until the engine answers.
     */
    public <T> T invokeAPI(String method, String path, Object body, Type returnType) throws ApiException {
        if (basePath == null) {
            throw new ApiException(0, "No base path set for the segmentation engine", null);
        }
        Map<String, String> headers = new HashMap<>();
        for (Authentication auth : authentications.values()) {
            auth.applyToHeaders(headers);
        }
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(basePath + path))
                .header("Accept", "application/json");
        headers.forEach(builder::header);
        if (body != null) {
            builder.header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofString(gson.toJson(body)));
        } else {
            builder.method(method, HttpRequest.BodyPublishers.noBody());
        }
        HttpResponse<String> response;
        try {
            response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiException(e);
        }
        if (response.statusCode() / 100 != 2) {
            throw new ApiException(response.statusCode(), method + " " + path + " answered " + response.statusCode(), response.body());
        }
        if (returnType == null || response.body() == null || response.body().isEmpty()) {
            return null;
        }
        return gson.fromJson(response.body(), returnType);
    }
}
