/**
 * Applies the Exported annotation to the file-based skin repository package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.file;

import oracle.javatools.annotations.Exported;
