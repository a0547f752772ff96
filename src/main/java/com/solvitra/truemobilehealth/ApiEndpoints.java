/*
 * Declares the HTTP calls as a Retrofit interface. Each method returns a Call that the caller
 * either enqueues or executes. Form-annotated methods send their fields URL-encoded, and @Body
 * methods send an object through the client's converter. The same interface describes both the
 * main-API login and the tenant calls, so the Retrofit instance a caller uses decides which server
 * a method reaches.
 */
package com.solvitra.truemobilehealth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solvitra.truemobilehealth.activities.Progress;
import com.solvitra.truemobilehealth.inbox.Conversation;
import com.solvitra.truemobilehealth.inbox.Message;
import com.solvitra.truemobilehealth.journey.Locations;
import com.solvitra.truemobilehealth.support.SupportContact;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The server's endpoints. The main API signs in; the tenant API, at the signed-in user's
 * "base_url", serves the rest. Every call carries the auth token in the same header.
 */
public interface ApiEndpoints {

    /**
     * This is only the header name; each tenant method puts its token argument into this header as
     * given, and login sends none.
     */
    String TOKEN_HEADER = "Authorization";

    // region Main API
    @FormUrlEncoded
    @POST("sessions")
    Call<JsonObject> login(@Field("email") String email, @Field("password") String password);
    // endregion

    // region Tenant API
    @GET("settings")
    Call<JsonObject> getSettings(@Header(TOKEN_HEADER) String token, @Query("keys[]") String[] keys);

    /**
     * Returns the location list parsed from the response body.
     */
    @GET("locations")
    Call<List<Locations>> getLocations(@Header(TOKEN_HEADER) String token);

    /**
     * Latitude and longitude go as decimal text and the date string goes unchanged; Void means the
     * response body is ignored.
     */
    @FormUrlEncoded
    @POST("location_points")
    Call<Void> postLocationPoint(@Header(TOKEN_HEADER) String token, @Field("latitude") double latitude,
                                 @Field("longitude") double longitude, @Field("date") String date);

    @GET("moods")
    Call<List<Mood>> getMoods(@Header(TOKEN_HEADER) String token);

    /**
     * This overload leaves location_id out of the form entirely rather than sending a zero.
     */
    @FormUrlEncoded
    @POST("moods")
    Call<Void> postMood(@Header(TOKEN_HEADER) String token, @Field("date") String date, @Field("type") int type);

    /**
     * Same path as the overload above, with location_id added as a form field.
     */
    @FormUrlEncoded
    @POST("moods")
    Call<Void> postMood(@Header(TOKEN_HEADER) String token, @Field("date") String date, @Field("type") int type,
                        @Field("location_id") int locationId);

    @GET("support_network")
    Call<List<SupportContact>> getSupportNetwork(@Header(TOKEN_HEADER) String token);

    /**
     * signOut enqueues this call with callbacks that do nothing, so its outcome never reaches the
     * user.
     */
    @DELETE("sessions")
    Call<Void> logoutUser(@Header(TOKEN_HEADER) String token);

    /**
     * The result comes back as raw JSON for the caller to read.
     */
    @FormUrlEncoded
    @POST("voice/access_token")
    Call<JsonElement> getAccessToken(@Header(TOKEN_HEADER) String token, @Field("platform") String platform,
                                     @Field("device_token") String deviceToken, @Field("environment") String environment);

    /**
     * The Scheduled_calls object is sent as the request body through the converter, not as form
     * fields.
     */
    @POST("scheduled_calls")
    Call<scheduled_callsResponse> scheduled_calls(@Header(TOKEN_HEADER) String token, @Body Scheduled_calls scheduledCalls);

    @GET("conversations")
    Call<List<Conversation>> getConversations(@Header(TOKEN_HEADER) String token);

    /**
     * {id} in the path is filled from conversationId.
     */
    @GET("conversations/{id}/messages")
    Call<List<Message>> getMessages(@Header(TOKEN_HEADER) String token, @Path("id") int conversationId);

    /**
     * Posts the text as the form field "body" and returns the Message parsed from the response.
     */
    @FormUrlEncoded
    @POST("conversations/{id}/messages")
    Call<Message> sendMessage(@Header(TOKEN_HEADER) String token, @Path("id") int conversationId,
                              @Field("body") String body);

    /**
     * The Progress object is both the request body and the parsed response type.
     */
    @POST("progress")
    Call<Progress> addProgress(@Header(TOKEN_HEADER) String token, @Body Progress progress);

    /**
     * Deletes by id through the path; Void discards the response body.
     */
    @DELETE("progress/{id}")
    Call<Void> deleteProgress(@Header(TOKEN_HEADER) String token, @Path("id") int progressId);
    // endregion
}
