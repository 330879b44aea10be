package unnamed;

/**
 * 资源目标抽象类（已弃用）
 */
@Deprecated
public abstract class AbstractResourceTarget<ResourceT> implements ResourceCallback<ResourceT> {
}
