/*
 * Declares the Retrofit interface the app uses to reach its condo back end. It covers visiting
 * events and invitations, facility bookings, frequent visitors, trusted devices, smart-home
 * devices and scenes, bicycle-rack bookings, deposits, notifications, fault reports and
 * authentication. Each method only builds a Retrofit Call, and nothing is sent until the caller
 * runs execute() or enqueue(); a Call runs only once, so clone() it to retry. Most responses
 * arrive as raw Gson JsonObject trees, while some are converted into model classes. Path arguments
 * fill {placeholders} by name; a null @Path value makes Retrofit throw, whereas a null @Query
 * value just drops that parameter.
 */
package net.torlevia.tcc.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.torlevia.tcc.model.BicycleRackBooking;
import net.torlevia.tcc.model.BicycleRackMonthlyUsageDto;
import net.torlevia.tcc.model.BicycleRackRequest;
import net.torlevia.tcc.model.CreditBalanceInfo;
import net.torlevia.tcc.model.DeviceDTO;
import net.torlevia.tcc.model.SmartDeviceDTO;
import net.torlevia.tcc.model.UserProfile;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Instances come from Retrofit.create, which builds a proxy that parses each method's annotations
 * the first time that method is called and caches the result. A bad annotation therefore surfaces
 * on the first call, not when the proxy is created. Apart from cancelEvent, every URL here is
 * absolute and replaces the base URL configured on the Retrofit instance.
 */
public interface APIService {

    /**
     * The caller chooses viewFormat; passing null leaves the parameter off the URL entirely.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-facilities")
    Call<JsonObject> getFacilities(@Path("condoId") Long condoId, @Query("viewFormat") String viewFormat);

    @PUT("condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}/cancel")
    Call<JsonObject> cancelEvent(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events")
    Call<JsonObject> getEvents(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("viewFormat") String viewFormat);

    /**
     * from and to are written as the decimal text of the Long values. For example, from=100L,
     * to=200L and viewFormat "X" yield ?from=100&to=200&viewFormat=X. The time unit is not fixed
     * by this interface.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-facilities/{facilityId}/timeslots")
    Call<JsonObject> getFacilityTimeSlots(@Path("condoId") Long condoId, @Path("facilityId") Long facilityId, @Query("from") Long from, @Query("to") Long to, @Query("viewFormat") String viewFormat);

    /**
     * The JsonObject is serialized as-is, so the booking fields are shaped entirely by the caller.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/bookings")
    Call<JsonObject> bookFacility(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    /**
     * Takes the same condo, unit and JsonObject arguments as bookFacility, but posts to the trials
     * sub-path and sends no viewFormat.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/bookings/trials")
    Call<JsonObject> checkBeforeFacilityBooking(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Body JsonObject jsonObject);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}")
    Call<JsonObject> getResidentById(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Query("viewFormat") String viewFormat);

    /**
     * Shares its URL with the overload below, and Java picks between them by argument count. This
     * form sends only installationId, and a null installationId leaves the query string empty.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-devices")
    Call<JsonObject> getTrustedDevices(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Query("installationId") String installationId);

    /**
     * The primitive boolean is always sent, as isPrimaryDeivce=true or isPrimaryDeivce=false, so
     * unlike the boxed parameters it can never be omitted. The query key is used exactly as
     * spelled here.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-devices")
    Call<JsonObject> getTrustedDevices(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Query("installationId") String installationId, @Query("isPrimaryDeivce") boolean isPrimaryDevice);

    /**
     * A POST to the collection path, whereas updateTrustedDeviceById below PUTs to a single device
     * by its id.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-devices")
    Call<JsonObject> updateTrustedDevice(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Body JsonObject jsonObject);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-devices/{deviceId}")
    Call<JsonObject> updateTrustedDeviceById(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Path("deviceId") Long deviceId, @Body JsonObject jsonObject);

    /**
     * The Java parameter unitId is sent under the query key condoUnitId, not in the path.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-facilities/{facilityId}/opendays")
    Call<JsonObject> getFacilityOpenDays(@Path("condoId") Long condoId, @Path("facilityId") Long facilityId, @Query("from") Long from, @Query("to") Long to, @Query("condoUnitId") Long unitId);

    /**
     * Cancellation is a PUT to a sub-path that carries a JsonObject body, not a DELETE of the
     * booking.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/bookings/{bookingId}/cancellation")
    Call<JsonObject> cancelFacilityBooking(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("bookingId") Long bookingId, @Body JsonObject jsonObject);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/credentials")
    Call<JsonObject> changePassword(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Body JsonObject jsonObject);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-device-requests")
    Call<JsonObject> getTrustedDeviceRequestsByUsername(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Query("username") String username);

    /**
     * The notification id goes in the path; any extra acknowledgement data goes in the body.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/notifications/{notificationId}/ack")
    Call<JsonObject> acknowledgeNotification(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("notificationId") Long notificationId, @Body JsonObject jsonObject);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/trusted-device-requests/associate-check")
    Call<JsonObject> getDrarezaDeviceAssociateCheck(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId);

    /**
     * Because encoded is true, Retrofit inserts imagePath without percent-encoding it. Slashes
     * therefore stay segment separators: "events/7/a.jpg" becomes three nested segments rather
     * than events%2F7%2Fa.jpg. The ResponseBody stream is returned raw and must be closed by the
     * consumer.
     */
    @GET("https://www.condo.example/tcc/api/contents/{imagePath}")
    Call<ResponseBody> getEventImage(@Path(value = "imagePath", encoded = true) String imagePath);

    /**
     * systemConfigName is not marked encoded, so Retrofit percent-encodes it. A name such as "a
     * b/c" becomes a%20b%2Fc and stays a single path segment.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/system-configurations/name/{systemConfigName}")
    Call<JsonObject> getSystemConfigViaKeyName(@Path("condoId") Long condoId, @Path("systemConfigName") String systemConfigName);

    @Multipart
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events")
    Call<JsonObject> addEvent(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Part("uploadfile") RequestBody image, @Part("fileName") String fileName, @Part("contentType") String contentType, @Part("checksum") String checksum, @Body JsonObject tsJSONDescription, @Query("viewFormat") String viewFormat);

    /**
     * A RequestBody bypasses the Gson converter, so the caller's bytes and media type are sent
     * unchanged.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events")
    Call<JsonObject> addEvent(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Body RequestBody description);

    /**
     * Updating an event uses a POST to the event's own path with a caller-built RequestBody, not a
     * PUT.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}")
    Call<JsonObject> updateEvent(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId, @Body RequestBody description);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}/event-invitations")
    Call<JsonObject> getInvitations(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId, @Query("viewFormat") String viewFormat);

    /**
     * The JsonArray lets one request carry several invitations for the same event.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}/event-invitations")
    Call<JsonObject> addInvitations(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId, @Body JsonArray jsonArray, @Query("viewFormat") String viewFormat);

    /**
     * Reminding is triggered by a plain GET on the invitation's remind sub-path, with no body.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}/event-invitations/{invitationId}/remind")
    Call<JsonObject> remindInvitation(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId, @Path("invitationId") Long invitationId);

    @DELETE("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/visiting-events/{eventId}/event-invitations/{invitationId}")
    Call<JsonObject> removeInvitation(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("eventId") Long eventId, @Path("invitationId") Long invitationId);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/smart-device/available-device?viewFormat=EXTPUB")
    Call<DeviceDTO> getAvailableDevices(@Path("condoId") Long condoId);

    /**
     * Fetches the unit resource itself at the EXTPUB view. Nothing in the path narrows the request
     * to key collection, so any status must be read from the returned unit object.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}?viewFormat=EXTPUB")
    Call<JsonObject> getKeyCollectionStatus(@Path("condoId") Long condoId, @Path("unitId") Long unitId);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unit-id}/residents")
    Call<JsonObject> getResidents(@Path("condoId") Long condoId, @Path("unit-id") Long unitId);

    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors")
    Call<JsonObject> addFrequentVisitor(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}")
    Call<JsonObject> updateFrequentVisitor(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    /**
     * Suspension is modelled as a sub-resource: this PUT on the suspension path suspends the
     * visitor, and reactivateFrequentVisitor below issues a DELETE on the same path.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}/suspension")
    Call<JsonObject> suspendFrequentVisitor(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Query("viewFormat") String viewFormat);

    @DELETE("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}/suspension")
    Call<JsonObject> reactivateFrequentVisitor(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Query("viewFormat") String viewFormat);

    /**
     * A DELETE on the visitor itself, one segment shorter than the suspension path used for
     * reactivation.
     */
    @DELETE("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}")
    Call<JsonObject> removeFrequentVisitor(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}/frequencies")
    Call<JsonObject> getFrequentVisitorFrequencies(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Query("viewFormat") String viewFormat);

    /**
     * Sends the full frequency list as a JsonArray without viewFormat, unlike the matching GET
     * above.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors/{visitorId}/frequencies")
    Call<JsonObject> updateFrequentVisitorFrequencies(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("visitorId") Long visitorId, @Body JsonArray jsonArray);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/frequent-visitors")
    Call<JsonObject> getFrequentVisitors(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-facility-groups")
    Call<JsonObject> getFacilityGroups(@Path("condoId") Long condoId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/bookings")
    Call<JsonObject> getFacilityBookings(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-facility-groups/{facilityGroupId}/condo-facilities")
    Call<JsonObject> getFacilitiesByGroupId(@Path("condoId") Long condoId, @Path("facilityGroupId") Long facilityGroupId, @Query("viewFormat") String viewFormat);

    /**
     * Same URL as getSubject below; this form sends no name query and so requests the public
     * configurations without a name filter.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/system-configurations/public")
    Call<JsonObject> getSystemConfigs(@Path("condoId") Long condoId);

    /**
     * Adds a name query to the public configuration path, so a null name makes this request
     * identical to getSystemConfigs.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/system-configurations/public")
    Call<JsonObject> getSubject(@Path("condoId") Long condoId, @Query("name") String name);

    /**
     * smartThingDeviceId is a String in this method, but a Long in
     * updateSmartThingsScheduleConfigGroup and getSmartThingsScheduleConfig. Both types are
     * converted with toString into the same path slot, so a caller holding one type must convert
     * it for the other methods. The POST has no body, so Retrofit sends an empty one.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/generate-schedule-groups")
    Call<JsonObject> createSmartThingsScheduleConfigGroups(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") String smartThingDeviceId, @Query("viewFormat") String viewFormat);

    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/schedule-config-groups/{scheduleConfigGroupId}/copy-schedules")
    Call<JsonObject> copySmartThingsScheduleConfigs(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") String smartThingDeviceId, @Path("scheduleConfigGroupId") Long scheduleConfigGroupId, @Query("viewFormat") String viewFormat);

    /**
     * The JsonArray carries the schedules to store under the given config group, while
     * copySmartThingsScheduleConfigs above takes no payload at all.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/schedule-config-groups/{scheduleConfigGroupId}/save-schedules")
    Call<JsonObject> saveSmartThingsScheduleConfigs(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") String smartThingDeviceId, @Path("scheduleConfigGroupId") Long scheduleConfigGroupId, @Body JsonArray jsonArray, @Query("viewFormat") String viewFormat);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/schedule-config-groups/{scheduleConfigGroupId}")
    Call<JsonObject> updateSmartThingsScheduleConfigGroup(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") Long smartThingDeviceId, @Path("scheduleConfigGroupId") Long scheduleConfigGroupId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}")
    Call<JsonObject> updateSmartThingsDevice(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") String smartThingDeviceId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-scenes")
    Call<JsonObject> getSmartThingsScenes(@Path("condoId") Long condoId, @Path("unitId") Long unitId);

    /**
     * Running a scene is a bodyless POST; the scene id is a Long here, while device ids elsewhere
     * are sometimes Strings.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-scenes/{sceneId}/run")
    Call<JsonObject> runSmartThingsScene(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("sceneId") Long sceneId);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices")
    Call<JsonObject> getSmartThingsDevices(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/schedule-config-groups/{scheduleConfigGroupId}/schedule-configs")
    Call<JsonObject> getSmartThingsScheduleConfig(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") Long smartThingDeviceId, @Path("scheduleConfigGroupId") Long scheduleConfigGroupId, @Query("viewFormat") String viewFormat);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/smartthings-devices/{smartThingDeviceId}/refresh")
    Call<JsonObject> refreshSmartThingsDevice(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("smartThingDeviceId") String smartThingDeviceId, @Query("viewFormat") String viewFormat);

    /**
     * viewFormat is fixed in the URL, and deviceInstallationId is appended after it, for example
     * ...?viewFormat=EXTPUB&deviceInstallationId=abc. A null installation id leaves only the fixed
     * parameter.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/intercom-info/active-code?viewFormat=EXTPUB")
    Call<JsonObject> getIntercomActivateCode(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("deviceInstallationId") String deviceInstallationId);

    /**
     * Despite the get prefix, this is a PUT that sends a JsonObject body plus deviceInstallationId
     * as a query.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/intercom-info/{intercomId}/deactivate")
    Call<JsonObject> getIntercomDeactivateCode(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("intercomId") Long intercomId, @Query("deviceInstallationId") String deviceInstallationId, @Body JsonObject jsonObject);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/laureate-account")
    Call<JsonObject> updateLaureateAccount(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Body JsonObject jsonObject);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}/laureate-account")
    Call<JsonObject> getLaureateAccount(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId);

    /**
     * The absolute URL points at a separate registration host, so this call ignores the condo host
     * entirely.
     */
    @POST("https://admin.registration.example/app/api/registrations")
    Call<JsonObject> signUpLaureateAccount(@Body JsonObject jsonObject);

    /**
     * Resident accounts are addressed by their own id, with no condo or unit segments in the path.
     */
    @GET("https://www.condo.example/tcc/api/resident-accounts/{residentAccId}")
    Call<JsonObject> getResidentAccountById(@Path("residentAccId") Long residentAccId, @Query("viewFormat") String viewFormat);

    @PUT("https://www.condo.example/tcc/api/resident-accounts/{residentAccId}")
    Call<JsonObject> updateResidentAccountById(@Path("residentAccId") Long residentAccId, @Body JsonObject jsonObject, @Query("viewFormat") String viewFormat);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/residents/{residentId}")
    Call<JsonObject> updateResidentById(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Path("residentId") Long residentId, @Body JsonObject jsonObject);

    /**
     * Both the monthly usage and current booking calls take only a condo id and pin viewFormat to
     * EXTMAX in the URL. Their responses are converted directly into the named model classes by
     * the Retrofit converter.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/condoUnitMonthlyUsage?viewFormat=EXTMAX")
    Call<BicycleRackMonthlyUsageDto> getBicycleMonthlyUsage(@Path("condoId") Long condoId);

    @GET("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/current-booking?viewFormat=EXTMAX")
    Call<BicycleRackRequest> getCurrentBicycleRack(@Path("condoId") Long condoId);

    /**
     * Sends exactly the same request as bookAndUnlockBicycleRack below: same method, URL,
     * arguments and response type.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/book-and-unlock?viewFormat=EXTPUB")
    Call<BicycleRackRequest> getBicycleRackUnlock(@Path("condoId") Long condoId, @Body JsonObject jsonObject);

    @POST("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/book-and-unlock?viewFormat=EXTPUB")
    Call<BicycleRackRequest> bookAndUnlockBicycleRack(@Path("condoId") Long condoId, @Body JsonObject jsonObject);

    /**
     * Issues a PUT to the release-and-unlock endpoint with the rack id in the path and no request
     * body.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/{rackId}/release-and-unlock?viewFormat=EXTPUB")
    Call<BicycleRackRequest> getBicycleRackDetail(@Path("condoId") Long condoId, @Path("rackId") Long rackId);

    /**
     * Uses the same release-and-unlock path shape as the call above, but fills the id slot with a
     * booking id and adds a JsonObject body.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/{bookingId}/release-and-unlock?viewFormat=EXTPUB")
    Call<BicycleRackRequest> getReleaseBicycleRack(@Path("condoId") Long condoId, @Path("bookingId") Long bookingId, @Body JsonObject jsonObject);

    /**
     * Unlike its neighbours, this URL has no fixed viewFormat, and the response is converted into
     * BicycleRackBooking rather than BicycleRackRequest.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/{bookingId}/release-booking")
    Call<BicycleRackBooking> getReleaseBooking(@Path("condoId") Long condoId, @Path("bookingId") Long bookingId, @Body JsonObject jsonObject);

    /**
     * The path carries no booking id, so only the JsonObject body can distinguish one release from
     * another.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/release-and-unlock?viewFormat=EXTPUB")
    Call<BicycleRackRequest> releaseAndUnLockBicycleRack(@Path("condoId") Long condoId, @Body JsonObject jsonObject);

    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/bicycle-rack-bookings/release-booking?viewFormat=EXTPUB")
    Call<BicycleRackRequest> releaseBicycleRackBooking(@Path("condoId") Long condoId, @Body JsonObject jsonObject);

    /**
     * Takes no arguments, and its path names no condo or unit, unlike getDepositTransactionRecords
     * below.
     */
    @GET("https://www.condo.example/tcc/api/condo-unit-deposits/deposit-login-user?viewFormat=EXTPUB")
    Call<JsonObject> getDepositBalance();

    /**
     * Paging and sorting values are Strings, passed through as text. For example, page "0" and
     * size "20" add &page=0&size=20 after the fixed viewFormat, and any null argument is dropped
     * from the query.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/deposit-transaction-records?viewFormat=EXTMAX")
    Call<CreditBalanceInfo> getDepositTransactionRecords(@Path("condoId") Long condoId, @Query("condoUnitId") Long condoUnitId, @Query("page") String page, @Query("size") String size, @Query("sortProperty") String sortProperty, @Query("sortOrder") String sortOrder);

    /**
     * A PUT that replaces the device token on the authentication record identified by
     * authenticationId.
     */
    @PUT("https://www.condo.example/tcc/api/authentications/{authenticationId}/device/token")
    Call<JsonObject> getUpdateFCM(@Path("authenticationId") Long authenticationId, @Body JsonObject jsonObject);

    /**
     * The path ends in a fixed segment rather than a parameter, so every call requests the same
     * URL. logout at the end of the interface shares that path and differs only by using DELETE.
     */
    @GET("https://www.condo.example/tcc/api/authentications/123")
    Call<UserProfile> refreshUserData();

    /**
     * The credentials JsonObject is posted, and the reply is converted straight into UserProfile.
     */
    @POST("https://www.condo.example/tcc/api/authentications")
    Call<UserProfile> login(@Body JsonObject jsonObject);

    /**
     * The unlock PUT takes both a device id in the path and a JsonObject body, and returns a
     * SmartDeviceDTO.
     */
    @PUT("https://www.condo.example/tcc/api/condos/{condoId}/smart-device/{deviceId}/unlock?viewFormat=EXTPUB")
    Call<SmartDeviceDTO> putUnlockDevice(@Path("condoId") Long condoId, @Path("deviceId") Long deviceId, @Body JsonObject jsonObject);

    @POST("https://www.condo.example/tcc/api/credential-change-requests")
    Call<JsonObject> forgotPassword(@Body JsonObject jsonObject);

    /**
     * The trailing slash is part of the URL and is sent as written. The RequestBody passes through
     * unconverted, so the caller fixes its encoding.
     */
    @POST("https://www.condo.example/tcc/api/condos/{condoId}/fault-reports/")
    Call<JsonObject> submitReport(@Path("condoId") Long condoId, @Body RequestBody body);

    /**
     * Same trailing-slash path as submitReport but with GET. userId is a String query here, while
     * most ids in this interface are Long path values.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/fault-reports/")
    Call<JsonObject> getAllFeedBack(@Path("condoId") Long condoId, @Query("userId") String userId, @Query("viewFormat") String viewFormat);

    /**
     * Every query is a nullable String, and Retrofit omits each null one. Passing only page "1"
     * and size "10", for example, yields ?page=1&size=10.
     */
    @GET("https://www.condo.example/tcc/api/condos/{condoId}/condo-units/{unitId}/notifications")
    Call<JsonObject> getNotifications(@Path("condoId") Long condoId, @Path("unitId") Long unitId, @Query("userId") String userId, @Query("excludePushMessageType") String excludePushMessageType, @Query("page") String page, @Query("size") String size, @Query("sortProperty") String sortProperty, @Query("sortOrder") String sortOrder, @Query("viewFormat") String viewFormat);

    /**
     * Logout is a DELETE on the same fixed authentication path that refreshUserData reads with
     * GET.
     */
    @DELETE("https://www.condo.example/tcc/api/authentications/123")
    Call<JsonObject> logout();
}
