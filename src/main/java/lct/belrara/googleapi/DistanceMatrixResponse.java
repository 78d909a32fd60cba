package lct.belrara.googleapi;

/**
 * Response type of GoogleApiInterface.getDistanceMatrix.
 */
public class DistanceMatrixResponse {
}
