package unnamed;

public class VerifyHandlerTask {
}
