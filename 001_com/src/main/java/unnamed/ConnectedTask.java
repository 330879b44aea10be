package unnamed;

public class ConnectedTask {
}
