/**
 * Marks the skin repository package with the Exported annotation.
 */
@Exported
package oracle.adf.view.rich.skin.repository;

import oracle.javatools.annotations.Exported;
