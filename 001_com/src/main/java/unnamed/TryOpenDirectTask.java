package unnamed;

public class TryOpenDirectTask {
}
