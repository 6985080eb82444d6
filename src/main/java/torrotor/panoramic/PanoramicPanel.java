package torrotor.panoramic;

public class PanoramicPanel {
}
