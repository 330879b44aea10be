package unnamed;

public class StartProgressTask {
}
