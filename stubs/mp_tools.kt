// Stand-in for net.sergeych.mp_tools: a coroutine launched in the global scope.
package net.sergeych.mp_tools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(DelicateCoroutinesApi::class)
fun globalLaunch(block: suspend CoroutineScope.() -> Unit): Job = GlobalScope.launch(block = block)
