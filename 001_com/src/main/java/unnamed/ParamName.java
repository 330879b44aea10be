package unnamed;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数命名注解，用于为方法参数指定名称
 * 
 * <ul>
 *     <li>@Retention(RetentionPolicy.RUNTIME) - 注解在运行时保留</li>
 *     <li>@Target(ElementType.PARAMETER) - 仅用于标注方法参数</li>
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER })
@Documented
public @interface ParamName {

    /**
     * 参数名称
     * 
     * @return 参数名称字符串
     */
    String value();

}
