/**
 * Applies the Exported annotation to the skin repository event package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.event;

import oracle.javatools.annotations.Exported;
