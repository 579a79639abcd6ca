// A stand-in for the real monitoring service, which can't be had here: an in-memory HTTP server that keeps to
// the routes and rules of ../shared/API.md, for the tests and the example. It sends no mail: it prints it and keeps it.
package stubs {

  import java.net.{InetAddress, InetSocketAddress, URLDecoder}
  import java.util.UUID

  import com.elronor.cavellc.models._
  import com.elronor.cavellc.models.json._
  import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
  import play.api.libs.json._

  import scala.collection.mutable
  import scala.io.Source

  class Halt(val status: Int, message: String) extends Exception(message)

  class Scope(var info: JsObject) {
    val members = mutable.LinkedHashMap[String, Role]()
    val teams = mutable.LinkedHashMap[String, Scope]()
    val tokens = mutable.LinkedHashMap[String, Token]()
  }

  class StubServer(requestedPort: Int) {
    /** The last token mailed to each address. */
    val mail = mutable.Map[String, String]()
    private val users = mutable.Map[String, (User, String)]()
    private val registrations, resets, logins = mutable.Map[String, String]()
    private val organizations = mutable.LinkedHashMap[String, Scope]()
    private var lastId = 0
    private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort), 0)
    server.createContext("/", new HttpHandler { def handle(x: HttpExchange) = respond(x) })
    server.start()

    def port = server.getAddress.getPort
    def stop() = server.stop(0)

    private def respond(x: HttpExchange): Unit = {
      def decode(s: String) = URLDecoder.decode(s, "UTF-8")
      val (status, out) = try {
        val path = x.getRequestURI.getRawPath.split("/").toList.filter(_.nonEmpty).map(decode)
        val query = Option(x.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2).map(decode)).map(a => a(0) -> a.last).toMap
        val text = Source.fromInputStream(x.getRequestBody, "UTF-8").mkString
        val auth = Option(x.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer "))
        (200, route(x.getRequestMethod, path, query, if (text.isEmpty) Json.obj() else Json.parse(text), auth))
      } catch {
        case h: Halt => (h.status, JsString(h.getMessage))
        case e: Exception => (400, JsString(e.toString))
      }
      val bytes = if (out == JsNull) Array[Byte]() else Json.stringify(out).getBytes("UTF-8")
      x.getResponseHeaders.set("Content-Type", "application/json")
      x.sendResponseHeaders(if (bytes.isEmpty) 204 else status, if (bytes.isEmpty) -1 else bytes.length)
      x.getResponseBody.write(bytes)
      x.close()
    }

    private def halt(status: Int, message: String) = throw new Halt(status, message)
    private def find[K, V](m: collection.Map[K, V], key: K, what: String): V = m.getOrElse(key, halt(404, s"unknown $what $key"))
    private def drop[K](m: mutable.Map[K, _], key: K, what: String) = { find(m, key, what); m -= key; JsNull }
    private def me(auth: Option[String]) = users(auth.flatMap(logins.get).getOrElse(halt(401, "not logged in")))
    private def send(to: String, tokens: mutable.Map[String, String]) = {
      val token = UUID.randomUUID.toString
      tokens(token) = to
      mail(to) = token
      println(s"mail to $to: $token")
      JsNull
    }
    private def nextId() = { lastId += 1; lastId.toString }
    private def take(tokens: mutable.Map[String, String], token: JsValue) = tokens.remove(token.as[String]).getOrElse(halt(404, "unknown token"))

    private def route(method: String, path: List[String], q: Map[String, String], b: JsValue, auth: Option[String]): JsValue = (method, path) match {
      case ("POST", List("users", "register")) => send((b \ "email").as[String], registrations)
      case ("POST", List("users", "confirm")) =>
        val user = User(take(registrations, b \ "confirmationToken"), (b \ "firstName").as[String], (b \ "lastName").as[String])
        users(user.email) = (user, (b \ "password").as[String])
        Json.toJson(user)
      case ("POST", List("users", "login")) =>
        val (user, password) = find(users, (b \ "email").as[String], "user")
        if (password != (b \ "password").as[String]) halt(401, "wrong password")
        val token = UUID.randomUUID.toString
        logins(token) = user.email
        Json.toJson(Auth(token))
      case ("POST", List("users", "forgot-password")) => send(find(users, (b \ "email").as[String], "user")._1.email, resets)
      case ("POST", List("users", "reset-password")) =>
        val email = take(resets, b \ "token")
        users(email) = (users(email)._1, (b \ "password").as[String])
        JsNull
      case ("GET", List("users", "info")) => Json.toJson(me(auth)._1)
      case ("PATCH", List("users", "info")) =>
        val (user, password) = me(auth)
        val changed = (Json.toJson(user).as[JsObject] ++ b.as[JsObject]).as[User]
        users(user.email) = (changed, (b \ "password").asOpt[String].getOrElse(password))
        Json.toJson(changed)
      case ("GET", List("users", "organizations")) =>
        val email = me(auth)._1.email
        Json.toJson(for ((name, s) <- organizations.toSeq; role <- s.members.get(email)) yield UserOrganization(name, role))
      case ("GET", List("users", "organizations", o, "teams")) =>
        val email = me(auth)._1.email
        Json.toJson(for ((name, s) <- find(organizations, o, "organization").teams.toSeq; role <- s.members.get(email)) yield UserTeam(name, role))
      case ("GET", List("users", "search")) => Json.toJson(users.get(q("q")).map(_._1).toSeq)
      case ("POST", List("organizations")) =>
        val organization = b.as[Organization]
        organizations(organization.name) = new Scope(Json.toJson(organization).as[JsObject])
        Json.toJson(organization)
      case (_, "organizations" :: o :: "teams" :: t :: rest) => scoped(method, rest, find(organizations, o, "organization").teams, t, q, b)
      case (_, "organizations" :: o :: rest) => scoped(method, rest, organizations, o, q, b)
      case _ => halt(404, s"no route $method $path")
    }

    /** The routes that an organization and a team share, `rest` being the path below the scope `name` in `parent`. */
    private def scoped(method: String, rest: List[String], parent: mutable.Map[String, Scope], name: String, q: Map[String, String], b: JsValue): JsValue = {
      val s = find(parent, name, "organization or team")
      (method, rest) match {
        case ("GET", Nil) => s.info
        case ("PATCH", Nil) => s.info ++= b.as[JsObject]; s.info
        case ("DELETE", Nil) => drop(parent, name, "organization or team")
        case ("DELETE", List("metric-names", metric)) => JsNull
        case ("GET", List("teams")) => Json.toJson(s.teams.values.map(_.info))
        case ("POST", List("teams")) =>
          val team = b.as[Team]
          s.teams(team.name) = new Scope(Json.toJson(team).as[JsObject])
          Json.toJson(team)
        case ("GET", List("tokens")) => Json.toJson(s.tokens.values ++ s.teams.values.flatMap(_.tokens.values))
        case ("POST", List("tokens")) =>
          val token = Token(nextId(), (b \ "description").as[String], UUID.randomUUID.toString)
          s.tokens(token.id) = token
          Json.toJson(token)
        case ("GET", List("tokens", id)) => Json.toJson(find(s.tokens, id, "token"))
        case ("DELETE", List("tokens", id)) => drop(s.tokens, id, "token")
        case ("GET", List("users")) => Json.toJson(s.members.toSeq.map { case (email, role) => Member(users(email)._1, role) })
        case ("POST", List("users")) =>
          s.members(find(users, (b \ "email").as[String], "user")._1.email) = (b \ "role").as[Role]
          JsNull
        case ("PATCH", List("users", email)) => find(s.members, email, "member"); s.members(email) = (b \ "role").as[Role]; JsNull
        case ("DELETE", List("users", email)) => drop(s.members, email, "member")
        case _ => halt(404, s"no route $method $rest")
      }
    }
  }

  object StubServer {
    def main(args: Array[String]): Unit = println(s"stand-in server on http://localhost:${new StubServer(args.headOption.fold(9000)(_.toInt)).port}")
  }
}
