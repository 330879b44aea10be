package unnamed;

/**
 * 可扩展视图接口。
 */
public interface Expandable {
    /**
     * 检查此视图是否已扩展。
     *
     * @return 如果已扩展，则为 true；否则为 false
     */
    boolean isExpanded();
}
