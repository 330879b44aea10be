package unnamed;

public class VerifyRequestTask {
}
