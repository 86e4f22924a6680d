/*
 * Robolectric tests for the logic beneath the host list, run against the relay at TestRelay.stub's
 * address. Saved hosts are cleared before each test, so every HostRepository starts with an empty
 * store. The tests call the network and repository classes directly, without the UI. Where a
 * client field has to be put into a given state, they change it through reflection.
 */
package com.melmeza.relayterm

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.melmeza.relayterm.data.model.HostConnection
import com.melmeza.relayterm.data.repository.HostRepository
import com.melmeza.relayterm.network.AdminApiClient
import com.melmeza.relayterm.network.AgentInfo
import com.melmeza.relayterm.network.ConnectionTester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

/** The rules under the host list: merging agent lists, the admin API's TLS and token, saved hosts, the WebSocket test. */
@RunWith(RobolectricTestRunner::class)
class AgentAndHostRulesTest {
    /**
     * One shared relay description that every test reads its address, login user, password and
     * agent code from.
     */
    private val stub = TestRelay.stub
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun noSavedHosts() = TestRelay.clearSavedHosts()

    /**
     * Builds an AgentInfo whose machineId is id. Only cpu varies, so two calls with the same id
     * differ at most in cpu, which is what the merge test relies on.
     */
    private fun agent(id: String, cpu: Float = 0f) = AgentInfo("c-$id", id, "linux", "/home/$id", cpu, 0f, 0, "1", "me")

    @Test
    fun mergeUpdatesKnownAgentsInPlaceAddsNewOnesAndOrdersByMachineId() {
        val a = agent("a")
        val b = agent("b")
        var set: List<AgentInfo>? = null
        // Here the incoming list holds b and then a, with a's cpu at 50. The ids match the current
        // list, so mergeAgentList never calls the setter and copies the new cpu onto the existing
        // object a.
        mergeAgentList(listOf(a, b), listOf(agent("b"), agent("a", cpu = 50f))) { set = it }
        assertNull("same agents, other order: the list is not replaced", set)
        assertEquals(50f, a.cpu)

        // A new id c makes the merge call the setter with a list sorted by machineId. Its entries
        // for a and b are the same objects as before, not the incoming copies.
        mergeAgentList(listOf(a, b), listOf(agent("c"), agent("b"), agent("a"))) { set = it }
        assertEquals(listOf("a", "b", "c"), set!!.map { it.machineId })
        assertSame(a, set!![0])
        assertSame(b, set!![1])
    }

    @Test
    fun theLoginReachesTheAdminApiOnlyOverTls() = runBlocking {
        // Port 0 makes the system pick a free port. The backlog is 1 because only the login's
        // single connection is accepted.
        ServerSocket(0, 1, InetAddress.getByName("localhost")).use { listener ->
            val firstByte = async(Dispatchers.IO) { listener.accept().use { it.getInputStream().read() } }
            // The listener closes after reading that one byte, so the login result is ignored;
            // only what the client sent is checked.
            AdminApiClient().login("localhost:${listener.localPort}", stub.user, stub.password)
            assertEquals("a TLS handshake, not the password in plain text", 0x16, firstByte.await())
        }
    }

    @Test
    fun aTokenTheServerNoLongerKnowsLogsOut() = runBlocking {
        val client = AdminApiClient()
        client.login(stub.address, stub.user, stub.password).getOrThrow()
        // Reflection swaps the cached token for one the server never issued. The client still
        // believes it is logged in, so the rejection comes from the server.
        AdminApiClient::class.java.getDeclaredField("cachedToken").apply { isAccessible = true }.set(client, "forgotten")
        val result = client.fetchAgents(stub.address)
        // A server-side rejection must surface as the re-login message and also clear the client's
        // login state.
        assertEquals("登录已过期，请重新登录", result.exceptionOrNull()?.message)
        assertFalse(client.isLoggedIn())
    }

    @Test
    fun anExpiredTokenIsNotSent() = runBlocking {
        val client = AdminApiClient()
        client.login(stub.address, stub.user, stub.password).getOrThrow()
        // A tokenExpiry one millisecond in the past leaves the token cached but expired. The
        // client must then refuse before sending anything, so the message is the not-logged-in
        // one, not the server's expiry message.
        AdminApiClient::class.java.getDeclaredField("tokenExpiry").apply { isAccessible = true }.setLong(client, System.currentTimeMillis() - 1)
        assertEquals("未登录", client.fetchAgents(stub.address).exceptionOrNull()?.message)
    }

    @Test
    fun savedHostsAreAddedUpdatedAndDeletedById() = runBlocking {
        val repository = HostRepository(context)
        val one = HostConnection("1", "One", stub.address, "111")
        val two = HostConnection("2", "Two", stub.address, "222")
        repository.addHost(one)
        repository.addHost(two)
        repository.updateHost(two.copy(name = "Second"))
        // Updating an id that is not stored neither changes nor adds anything, so the list still
        // holds two hosts.
        repository.updateHost(HostConnection("9", "Nobody", stub.address, "999"))
        // Hosts keep the order they were added in, and the update replaced host 2's name in place.
        assertEquals(listOf("One", "Second"), repository.hosts.first().map { it.name })
        assertEquals("Second", repository.getHostById("2")?.name)
        repository.deleteHost("1")
        assertEquals(listOf("2"), repository.hosts.first().map { it.id })
    }

    @Test
    fun unreadableStoredTextReadsAsNoHostsAndIsOverwrittenByTheNextAdd() = runBlocking {
        @Suppress("UNCHECKED_CAST")
        val store = Class.forName("com.melmeza.relayterm.data.repository.HostRepositoryKt")
            .getDeclaredMethod("getHostsDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, context) as DataStore<Preferences>
        store.edit { it[stringPreferencesKey("hosts")] = "{not json" }
        val repository = HostRepository(context)
        // Stored text that does not parse reads as an empty list instead of throwing.
        assertEquals(emptyList<HostConnection>(), repository.hosts.first())
        repository.addHost(HostConnection("1", "One", stub.address, "111"))
        // The add overwrites the unparsable text instead of failing on it, which leaves only the
        // new host.
        assertEquals(listOf("One"), repository.hosts.first().map { it.name })
    }

    @Test
    fun connectionTesterPairsOverWebSocketAndNamesEachFailure() = runBlocking {
        val tester = ConnectionTester()
        assertTrue(tester.testConnection(stub.address, stub.code).success)

        // A wrong code reaches the relay but fails pairing. The title names pairing, and the
        // message carries the relay's reason.
        val wrong = tester.testConnection(stub.address, "000000")
        assertEquals("配对失败", wrong.title)
        assertTrue(wrong.message, wrong.message.contains("识别码无效"))

        // Opening and closing a ServerSocket yields a port that nothing listens on. The connect
        // itself therefore fails, which gives the connection-failure title rather than the pairing
        // one.
        val closedPort = ServerSocket(0).use { it.localPort }
        val nothing = tester.testConnection("localhost:$closedPort", stub.code)
        assertFalse(nothing.success)
        assertEquals("连接失败", nothing.title)
    }
}
