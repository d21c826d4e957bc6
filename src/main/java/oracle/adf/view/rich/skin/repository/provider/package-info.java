/**
 * Applies the Exported annotation to the whole provider package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.provider;

import oracle.javatools.annotations.Exported;
