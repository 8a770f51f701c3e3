// Stand-in for the sign-in server, a service that can't run here: a small HTTP server on this
// machine that keeps devices, players, their provider links and game data, notices and tokens in
// memory and answers the SDK's JSON requests from that state. Start it with SignInServer(port).start()
// or `main` (see README) and point Configuration.serverUrl at it.
package server

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SignInServer(port: Int = 0) {
    class Player(val id: Long) {
        val token = UUID.randomUUID().toString()
        val providers = HashMap<String, String>()
        val data = HashMap<String, String>()
    }

    /** The identity providers the game has enabled. */
    val idpList = mutableListOf("GUEST", "GOOGLE", "GOOGLE_PLAY_GAMES", "FACEBOOK")
    /** Maintenance notices, and block notices by did or player id: JSON as the SDK reads them. */
    val maintenance = mutableListOf<JSONObject>()
    val blacklist = HashMap<String, JSONObject>()
    val players = HashMap<Long, Player>()
    private val guests = HashMap<String, Long>()
    private var lastDid = 0
    private var lastPlayerId = 1000L

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange ->
            val request = JSONObject(exchange.requestBody.bufferedReader().readText().ifBlank { "{}" })
            val answer = synchronized(this@SignInServer) {
                try {
                    answer(exchange.requestURI.path.trim('/'), request)
                } catch (e: Exception) {
                    JSONObject().put("error", e.message ?: e.toString())
                }
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(path: String, request: JSONObject): JSONObject = when (path) {
        "setup" -> JSONObject().put("did", request.optString("did").ifEmpty { "did-${++lastDid}" })
            .put("idps", JSONArray(idpList))
        "signin" -> {
            val provider = request.getString("provider")
            val player = if (provider == "GUEST") {
                players[guests.getOrPut(request.getString("did")) { newPlayer().id }]!!
            } else {
                owner(provider, request.getString("userId"))
                    ?: newPlayer().apply { providers[provider] = request.getString("userId") }
            }
            json(player)
        }
        "auto" -> json(player(request))
        "connect" -> {
            val player = player(request)
            val owner = owner(request.getString("provider"), request.getString("userId"))
            if (owner != null && owner != player) {
                JSONObject().put("conflict", json(owner).apply { remove("playerToken") })
            } else {
                player.providers[request.getString("provider")] = request.getString("userId")
                json(player)
            }
        }
        "disconnect" -> player(request).apply { providers.remove(request.getString("provider")) }.let { json(it) }
        "delete" -> {
            players.remove(player(request).id)
            guests.values.remove(request.getLong("playerId"))
            JSONObject()
        }
        "profiles" -> JSONObject().put("profiles", JSONArray(list(request.getJSONArray("playerIds")).mapNotNull {
            players[(it as Number).toLong()]?.let { player -> JSONObject().put("playerId", player.id).put("playerName", name(player)) }
        }))
        "players" -> JSONObject().apply {
            list(request.getJSONArray("userIds")).forEach { userId ->
                owner(request.getString("provider"), userId as String)?.let { put(userId, it.id) }
            }
        }
        "talkplus" -> JSONObject().put("token", "${player(request).id}:${UUID.randomUUID()}")
        "maintenance" -> JSONObject().put("notices", JSONArray(maintenance))
        "blacklist" -> JSONObject().put("notices",
            JSONArray(listOf(request.optString("did"), request.optString("playerId")).mapNotNull { blacklist[it] }))
        "data/set" -> player(request).data.putAll(map(request.getJSONObject("data"))).let { JSONObject() }
        "data/get" -> JSONObject().put("value", player(request).data[request.getString("key")])
        "data/my" -> JSONObject().put("data", JSONObject(player(request).data as Map<*, *>))
        "data/users" -> JSONObject().put("data", JSONObject(players.values.filter { it.data.containsKey(request.getString("key")) }
            .associate { it.id.toString() to it.data[request.getString("key")] }))
        else -> throw IllegalArgumentException("unknown request $path")
    }

    private fun newPlayer() = Player(++lastPlayerId).also { players[it.id] = it }

    private fun name(player: Player) = "Player ${player.id}"

    private fun owner(provider: String, userId: String) = players.values.firstOrNull { it.providers[provider] == userId }

    /** The signed-in player of a request, checked by its token. */
    private fun player(request: JSONObject): Player = players[request.getLong("playerId")]
        ?.takeIf { it.token == request.getString("playerToken") } ?: throw IllegalStateException("invalid session")

    private fun json(player: Player) = JSONObject().put("playerId", player.id).put("playerName", name(player))
        .put("playerToken", player.token).put("providers", JSONObject(player.providers as Map<*, *>))

    private fun list(array: JSONArray) = (0 until array.length()).map { array.get(it) }

    private fun map(json: JSONObject) = json.keys().asSequence().associateWith { json.getString(it) }
}

/** Runs the server for a try: `main 8080`. */
fun main(args: Array<String>) {
    val server = SignInServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("sign-in server stand-in at ${server.url}")
}
