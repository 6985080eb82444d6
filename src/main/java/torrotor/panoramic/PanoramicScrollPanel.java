package torrotor.panoramic;

public class PanoramicScrollPanel extends ScrollPanel {
}
