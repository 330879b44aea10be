package unnamed;

public class DiscoveryTimeoutTask {
}
