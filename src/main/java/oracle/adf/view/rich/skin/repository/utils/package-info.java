/**
 * Applies the Exported annotation to the whole utils package declaration.
 */
@Exported
package oracle.adf.view.rich.skin.repository.utils;

import oracle.javatools.annotations.Exported;
