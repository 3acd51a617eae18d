/*
 * Declares three Retrofit POST endpoints that send the request body through the configured
 * converter and return a Call for the caller to execute or enqueue. The paths begin with a slash,
 * so Retrofit resolves them from the host root of the base URL. Both card uploads return
 * AddCardResponse and differ only in the card payload type.
 */
package com.norvirel.idscangoifg.api;

import com.norvirel.idscangoifg.api.model.DriversLicenseCardJson;
import com.norvirel.idscangoifg.api.model.PassportCardJson;
import com.norvirel.idscangoifg.api.request.AddCardRequest;
import com.norvirel.idscangoifg.api.request.GetPublicKeyRequest;
import com.norvirel.idscangoifg.api.response.AddCardResponse;
import com.norvirel.idscangoifg.api.response.GetPublicKeyResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IApiClient {

    @POST("/apps/personal_id_api.py/license")
    Call<AddCardResponse> addDriversLicenceCard(@Body AddCardRequest<DriversLicenseCardJson> cardJsonAddCardRequest);

    @POST("/apps/personal_id_api.py/passport")
    Call<AddCardResponse> addPassportCard(@Body AddCardRequest<PassportCardJson> cardJsonAddCardRequest);

    @POST("/apps/personal_id_api.py/getpk")
    Call<GetPublicKeyResponse> getPublicKey(@Body GetPublicKeyRequest request);

}
