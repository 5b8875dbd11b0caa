/*
 * Declares the backend HTTP endpoints as a Retrofit interface. Each method only builds a Call, and
 * nothing is sent until the caller executes or enqueues it. Every method except login takes the
 * Authorization header value as a plain string sent verbatim, so callers must pass the complete
 * value. Most replies come back as raw Gson JsonObject and callers extract fields themselves; only
 * login and the form calls map onto model classes. Paths begin with a slash, so Retrofit resolves
 * them from the host root and drops any path in the base URL.
 */
package com.pelteria.datacollector.network;

import com.pelteria.datacollector.models.FormTemplate;
import com.pelteria.datacollector.models.LoginResponse;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    // ── Authentication ────────────────────────────────────────────────────────
    @POST("/api/auth/login")
    Call<LoginResponse> login(@Body Map<String, String> body);

    // ── Forms ─────────────────────────────────────────────────────────────────
    @GET("/api/forms/")
    Call<List<FormTemplate>> listForms(@Header("Authorization") String auth);

    @GET("/api/forms/{id}")
    Call<FormTemplate> getForm(@Header("Authorization") String auth, @Path("id") int id);

    // ── Predefined Forms ──────────────────────────────────────────────────────
    @GET("/api/forms/predefined")
    Call<List<FormTemplate>> getPredefined(@Header("Authorization") String auth);

    /**
     * The body is sent as a raw JsonObject, but the reply is read back as a typed FormTemplate.
     */
    @POST("/api/forms/")
    Call<FormTemplate> createForm(@Header("Authorization") String auth, @Body JsonObject body);

    // ── Presence ──────────────────────────────────────────────────────────────
    @POST("/api/presence/heartbeat")
    Call<JsonObject> presenceHeartbeat(@Header("Authorization") String auth, @Body Map<String, Object> body);

    @GET("/api/presence/me")
    Call<JsonObject> presenceMe(@Header("Authorization") String auth);

    @GET("/api/presence/live")
    Call<JsonObject> presenceLive(@Header("Authorization") String auth);

    // ── Map ───────────────────────────────────────────────────────────────────
    @GET("/api/groups/map-grid")
    Call<JsonObject> getMapGrid(@Header("Authorization") String auth);

    @GET("/api/tenant/map-config")
    Call<JsonObject> getTenantMapConfig(@Header("Authorization") String auth);

    // ── Returned drafts ───────────────────────────────────────────────────────
    @POST("/api/admin/ack-returned-drafts")
    Call<JsonObject> ackReturnedDrafts(@Header("Authorization") String auth, @Body JsonObject body);

    @GET("/api/admin/my-returned-drafts")
    Call<JsonObject> myReturnedDrafts(@Header("Authorization") String auth);

    // ── Submissions ───────────────────────────────────────────────────────────
    @POST("/api/submissions/")
    Call<JsonObject> createSubmission(@Header("Authorization") String auth, @Body JsonObject body);

    @POST("/api/submissions/batch")
    Call<JsonObject> batchSync(@Header("Authorization") String auth, @Body JsonObject body);

    /**
     * A submission can be deleted by its numeric server id or by its string local id. Retrofit
     * URL-encodes localId into the path segment.
     */
    @DELETE("/api/submissions/mine/{serverId}")
    Call<JsonObject> deleteMySubmissionById(@Header("Authorization") String auth, @Path("serverId") int serverId);

    @DELETE("/api/submissions/by-local/{localId}")
    Call<JsonObject> deleteSubmissionByLocalId(@Header("Authorization") String auth,
                                               @Path("localId") String localId);

    /** POST variants of the delete endpoints above. */
    @POST("/api/submissions/mine/{serverId}")
    Call<JsonObject> deleteMySubmissionByIdPost(@Header("Authorization") String auth, @Path("serverId") int serverId);

    @POST("/api/submissions/by-local/{localId}")
    Call<JsonObject> deleteSubmissionByLocalIdPost(@Header("Authorization") String auth,
                                                   @Path("localId") String localId);

    /**
     * page and per_page are primitives, so both query parameters are always sent.
     */
    @GET("/api/submissions/")
    Call<JsonObject> listMySubmissions(@Header("Authorization") String auth,
                                       @Query("page") int page,
                                       @Query("per_page") int perPage);

    // ── Photo Upload ──────────────────────────────────────────────────────────
    @Multipart
    @POST("/api/photos/upload")
    Call<JsonObject> uploadPhoto(@Header("Authorization") String auth,
                                 @Part MultipartBody.Part file,
                                 @Part("local_id") RequestBody localId,
                                 @Part("field_key") RequestBody fieldKey);

    // ── Sync ──────────────────────────────────────────────────────────────────
    @GET("/api/sync/status")
    Call<JsonObject> syncStatus(@Header("Authorization") String auth);

    /**
     * Retrofit leaves out a null query value, so passing null for since sends the pull request
     * with no since parameter.
     */
    @GET("/api/sync/pull")
    Call<JsonObject> pullSync(@Header("Authorization") String auth, @Query("since") String since);
}
