package unnamed;

public class OpenDirectChannelTask {
}
