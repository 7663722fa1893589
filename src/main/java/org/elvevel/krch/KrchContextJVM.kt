/*
 * A concrete JVM context that adds nothing to its JVM and Android base.
 */
package org.elvevel.krch

import kotlinx.coroutines.CoroutineScope

class KrchContextJVM<R : KrchContext.Command>(scope: CoroutineScope) :
  KrchContextJVMAndroid<R>(scope)
