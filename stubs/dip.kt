// Stand-in for the client side of com.icodici.disc.i2.dip: the commands of the backend and the
// NetClient that calls them. A NetClient reaches the InMemoryBackend started at its URL, in this JVM.
package com.icodici.disc.i2.dip

import com.icodici.disc.i2.dip.model.Push
import com.icodici.disc.i2.dip.model.RepaymentTokenContract
import com.icodici.disc.i2.dip.model.SmartContract

import java.io.IOException
import java.time.ZonedDateTime

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

import net.sergeych.mp_tools.globalLaunch
import net.sergeych.parsec3.Adapter
import net.sergeych.parsec3.CommandDescriptor
import net.sergeych.parsec3.WithAdapter
import net.sergeych.unikrypto.PrivateKey

class BackendVersion(val version: String)

class InternalErrorException(message: String) : Exception(message)

class SubscribeArgs(val lastId: Long?)

class RepaymentState(val approvedAt: ZonedDateTime?)

class ServerAPI<S : WithAdapter> {
    val version = CommandDescriptor<Unit, BackendVersion>("version")
    val getContractById = CommandDescriptor<String, SmartContract?>("getContractById")
    val getContractByOrigin = CommandDescriptor<String, SmartContract?>("getContractByOrigin")
    val getRepaymentContracts = CommandDescriptor<String, List<SmartContract>>("getRepaymentContracts")
    val deleteTestParty = CommandDescriptor<String, Unit>("deleteTestParty")
    val getRepaymentState = CommandDescriptor<String, RepaymentState>("getRepaymentState")
    val getArchiveAddress = CommandDescriptor<Unit, String>("getArchiveAddress")
    val approveRepaymentContract = CommandDescriptor<RepaymentTokenContract, Unit>("approveRepaymentContract")
    val subscribeToPushes = CommandDescriptor<SubscribeArgs, Unit>("subscribeToPushes")
    val unsubscribeFromPushes = CommandDescriptor<Unit, Unit>("unsubscribeFromPushes")
}

class NetClient(rootUrl: String?, val key: PrivateKey) {
    val url = rootUrl ?: DEFAULT_URL
    private var closed = false

    private val inbox = Channel<Push>(Channel.UNLIMITED)
    private val flow = MutableSharedFlow<Push>()

    /** Pushes of the backend, in the order it sent them; each waits until somebody collects. */
    val pushes: SharedFlow<Push> = flow

    init {
        globalLaunch {
            for (push in inbox) {
                flow.subscriptionCount.first { it > 0 }
                flow.emit(push)
            }
        }
    }

    suspend fun adapter(): Adapter<WithAdapter> {
        if (closed) throw IOException("the client of $url is closed")
        val backend = InMemoryBackend.at(url) ?: throw IOException("nothing serves $url")
        return Adapter { name, args -> backend.handle(this, name, args) }
    }

    /** Called by the backend to send a push to this client. */
    fun push(push: Push) {
        inbox.trySend(push)
    }

    fun close() {
        closed = true
        InMemoryBackend.at(url)?.handle(this, "unsubscribeFromPushes", null)
        inbox.close()
    }

    companion object {
        const val DEFAULT_URL = "http://localhost/disc"
    }
}
