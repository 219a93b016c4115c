package disc

import com.icodici.crypto.PrivateKey

import java.math.BigDecimal
import java.time.ZonedDateTime

/**
 * Any contract kept by the backend.
 */
interface BlockchainContract {
    /** The contract's id as its base64 string. */
    val blockchainId: String

    /** The packed form that [DISC.unpackBlockchainContract] takes back. */
    val packed: ByteArray
}

interface InitialEmissionContract : BlockchainContract

interface Party : BlockchainContract

interface RepaymentContract : BlockchainContract {
    val amount: BigDecimal
    val approvedAt: ZonedDateTime?
    fun approve(key: PrivateKey)
    val party: Party
}
