package lorletec

import lorletec.xconciliation.Dsl

/**
 * Dsl members become visible throughout lorletec.xconciliation without explicit imports.
 */
package object xconciliation extends Dsl
