package torrotor.panoramic;

public class AxialSlicePanel {
}
