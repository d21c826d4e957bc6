/**
 * Applies the Exported annotation to the skin repository monitor package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.monitor;

import oracle.javatools.annotations.Exported;
