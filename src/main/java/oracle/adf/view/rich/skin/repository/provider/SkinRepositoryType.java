package oracle.adf.view.rich.skin.repository.provider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation, when assigned to a SkinRepository, adds a name
 * to that SkinRepository.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SkinRepositoryType {

  /**
   * The name of the repository type.
   */
  public abstract String value();

}
