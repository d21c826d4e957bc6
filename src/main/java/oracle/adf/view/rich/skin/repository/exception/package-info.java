/**
 * Applies the Exported annotation to the skin repository exception package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.exception;

import oracle.javatools.annotations.Exported;
