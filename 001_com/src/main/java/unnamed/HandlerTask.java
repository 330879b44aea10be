package unnamed;

public class HandlerTask {
}
