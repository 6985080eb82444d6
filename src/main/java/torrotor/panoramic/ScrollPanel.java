package torrotor.panoramic;

public class ScrollPanel {
}
