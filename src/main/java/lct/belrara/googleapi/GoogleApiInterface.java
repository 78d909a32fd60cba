/*
 * A Retrofit interface with one GET call to the distancematrix/json path, which sends units,
 * origins, destinations and mode as query parameters.
 */
package lct.belrara.googleapi;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleApiInterface {
    @GET("distancematrix/json")
    Call<DistanceMatrixResponse> getDistanceMatrix(
            @Query("units") String units,
            @Query("origins") String origin,
            @Query("destinations") String destination,
            @Query("mode") String mode);
}
