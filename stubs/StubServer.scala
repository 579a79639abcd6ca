// A stand-in for the real monitoring service, which can't be had here: an in-memory server that keeps to ../shared/API.md.
// It sends no mail: it prints it and keeps the last token sent to each address in `mail`.
package stubs {

  import java.net.{InetSocketAddress, URLDecoder}
  import java.util.UUID

  import com.elronor.cavellc.models._
  import com.elronor.cavellc.models.json._
  import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
  import org.joda.time.DateTime
  import play.api.libs.json._

  import scala.collection.mutable
  import scala.io.Source

  class Halt(val status: Int, message: String) extends Exception(message)

  class Scope(var info: JsObject) {
    val members = mutable.LinkedHashMap[String, Role]()
    val teams = mutable.LinkedHashMap[String, Scope]()
    val tokens = mutable.LinkedHashMap[String, Token]()
    val alerts = mutable.LinkedHashMap[String, Alert]()
    val points = mutable.ArrayBuffer[Metric]()
  }

  class StubServer(requestedPort: Int) {
    val mail = collection.concurrent.TrieMap[String, String]()
    private val users = mutable.Map[String, JsObject]()
    private val registrations, resets, logins = mutable.Map[String, String]()
    private val organizations = mutable.LinkedHashMap[String, Scope]()
    private val ids = Iterator.from(1).map(_.toString)
    private val aggregators = Map[String, Seq[Double] => Double]("count" -> (_.size), "min" -> (_.min), "max" -> (_.max), "mean" -> (v => v.sum / v.size), "sum" -> (_.sum))
    private val operators = Map[String, (Double, Double) => Boolean](">" -> (_ > _), ">=" -> (_ >= _), "<" -> (_ < _), "<=" -> (_ <= _), "==" -> (_ == _))
    private val server = HttpServer.create(new InetSocketAddress("localhost", requestedPort), 0)
    server.createContext("/", new HttpHandler { def handle(x: HttpExchange) = respond(x) })
    server.start()

    def port = server.getAddress.getPort
    def stop() = server.stop(0)

    private def respond(x: HttpExchange): Unit = {
      def decode(s: String) = URLDecoder.decode(s, "UTF-8")
      val uri = x.getRequestURI
      val query = Option(uri.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2).map(decode)).map(a => a(0) -> a.last).toMap
      val text = Source.fromInputStream(x.getRequestBody, "UTF-8").mkString
      val auth = Option(x.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix("Bearer "))
      val (status, out) = try 200 -> route(x.getRequestMethod, uri.getRawPath.split("/").toList.filter(_.nonEmpty).map(decode), query,
        if (text.isEmpty) Json.obj() else Json.parse(text), auth)
      catch { case h: Halt => (h.status, JsString(h.getMessage)) case e: Exception => (400, JsString(e.toString)) }
      val bytes = Json.stringify(out).getBytes("UTF-8")
      x.sendResponseHeaders(if (out == JsNull) 204 else status, if (out == JsNull) -1 else bytes.length)
      if (out != JsNull) x.getResponseBody.write(bytes)
      x.close()
    }

    private def halt(status: Int, message: String) = throw new Halt(status, message)
    private def find[K, V](m: collection.Map[K, V], key: K): V = m.getOrElse(key, halt(404, s"unknown $key"))
    private def drop[K](m: mutable.Map[K, _], key: K) = { find(m, key); m -= key; JsNull }
    private def me(auth: Option[String]) = auth.flatMap(logins.get).getOrElse(halt(401, "not logged in"))
    private def issue(tokens: mutable.Map[String, String], email: String) = { val t = UUID.randomUUID.toString; tokens(t) = email; t }
    private def send(to: String, tokens: mutable.Map[String, String]) = { mail(to) = issue(tokens, to); println(s"mail to $to: ${mail(to)}"); JsNull }
    private def take(tokens: mutable.Map[String, String], token: JsValue) = tokens.remove(token.as[String]).getOrElse(halt(404, "unknown token"))
    private def keep(s: Scope, alert: Alert) = { s.alerts(alert.id) = alert; Json.toJson(alert) }
    private def add(scopes: mutable.Map[String, Scope], info: JsValue) = { scopes((info \ "name").as[String]) = new Scope(info.as[JsObject]); info }

    /** The points in [start, end), in time-ordered buckets of `seconds`, each reduced; the last `limit` buckets. */
    private def bulk(points: Seq[Metric], q: Map[String, String], seconds: Long, reduce: Seq[Double] => Double, limit: Int) = {
      def millis(p: Metric) = p.timestamp.getMillis
      val inRange = points.filter(p => q.get("start").forall(_.toLong <= millis(p)) && q.get("end").forall(millis(p) < _.toLong))
      val buckets = inRange.groupBy(millis(_) / 1000 / seconds * seconds * 1000).toSeq.sortBy(_._1)
      Json.toJson(MetricDataBulk(buckets.map { case (time, ps) => MetricData(new DateTime(time), reduce(ps.map(_.value))) }.takeRight(limit)))
    }

    private def route(method: String, path: List[String], q: Map[String, String], b: JsValue, auth: Option[String]): JsValue = (method, path) match {
      case ("POST", List("users", "register")) => send((b \ "email").as[String], registrations)
      case ("POST", List("users", "confirm")) =>
        val email = take(registrations, b \ "confirmationToken")
        users(email) = b.as[JsObject] + ("email" -> JsString(email))
        Json.toJson(users(email).as[User])
      case ("POST", List("users", "login")) =>
        val email = (b \ "email").as[String]
        if (find(users, email) \ "password" != b \ "password") halt(401, "wrong password")
        Json.toJson(Auth(issue(logins, email)))
      case ("POST", List("users", "forgot-password")) => send(find(users, (b \ "email").as[String]).as[User].email, resets)
      case ("POST", List("users", "reset-password")) => users(take(resets, b \ "token")) ++= Json.obj("password" -> b \ "password"); JsNull
      case ("GET", List("users", "info")) => Json.toJson(users(me(auth)).as[User])
      case ("PATCH", List("users", "info")) => val email = me(auth); users(email) ++= b.as[JsObject]; Json.toJson(users(email).as[User])
      case ("GET", List("users", "organizations")) => Json.toJson(for ((name, s) <- organizations.toSeq; role <- s.members.get(me(auth))) yield UserOrganization(name, role))
      case ("GET", List("users", "organizations", o, "teams")) => Json.toJson(for ((name, s) <- find(organizations, o).teams.toSeq; role <- s.members.get(me(auth))) yield UserTeam(name, role))
      case ("GET", List("users", "search")) => Json.toJson(users.get(q("q")).map(_.as[User]).toSeq)
      case ("POST", List("organizations")) => add(organizations, Json.toJson(b.as[Organization]))
      case (_, "organizations" :: o :: "teams" :: t :: rest) => scoped(method, rest, find(organizations, o).teams, t, q, b)
      case (_, "organizations" :: o :: rest) => scoped(method, rest, organizations, o, q, b)
    }

    private def scoped(method: String, rest: List[String], parent: mutable.Map[String, Scope], name: String, q: Map[String, String], b: JsValue): JsValue = {
      val s = find(parent, name)
      (method, rest) match {
        case ("GET", Nil) => s.info
        case ("PATCH", Nil) => s.info ++= b.as[JsObject]; s.info
        case ("DELETE", Nil) => drop(parent, name)
        case ("GET", List("teams")) => Json.toJson(s.teams.values.map(_.info))
        case ("POST", List("teams")) => add(s.teams, Json.toJson(b.as[Team]))
        case ("GET", List("users")) => Json.toJson(s.members.toSeq.map { case (email, role) => Member(users(email).as[User], role) })
        case ("POST", List("users")) => s.members(find(users, (b \ "email").as[String]).as[User].email) = (b \ "role").as[Role]; JsNull
        case ("PATCH", List("users", email)) => find(s.members, email); s.members(email) = (b \ "role").as[Role]; JsNull
        case ("DELETE", List("users", email)) => drop(s.members, email)
        case ("GET", List("tokens")) => Json.toJson(s.tokens.values ++ s.teams.values.flatMap(_.tokens.values))
        case ("POST", List("tokens")) => val token = Token(ids.next(), (b \ "description").as[String], UUID.randomUUID.toString); s.tokens(token.id) = token; Json.toJson(token)
        case ("GET", List("tokens", id)) => Json.toJson(find(s.tokens, id))
        case ("DELETE", List("tokens", id)) => drop(s.tokens, id)
        case ("GET", List("alerts")) => Json.toJson(s.alerts.values.drop(q("offset").toInt).take(q("limit").toInt))
        case ("POST", List("alerts")) => keep(s, (b.as[JsObject] + ("id" -> JsString(ids.next()))).as[Alert])
        case ("PATCH", List("alerts", id)) => keep(s, (Json.toJson(find(s.alerts, id)).as[JsObject] ++ b.as[JsObject]).as[Alert])
        case ("GET", List("alerts", id)) => Json.toJson(find(s.alerts, id))
        case ("DELETE", List("alerts", id)) => drop(s.alerts, id)
        case ("POST", List("metrics")) => s.points ++= b.as[Seq[Metric]]; JsNull
        case ("GET", List("metric-names")) =>
          Json.toJson(s.points.groupBy(_.name).toSeq.sortBy(_._1).map { case (metric, ps) => MetricInfo(metric, ps.flatMap(_.tags.getOrElse(Map()).keys).distinct.sorted) })
        case ("DELETE", List("metric-names", metric)) => s.points --= find(s.points.groupBy(_.name), metric); JsNull
        case ("GET", List("metrics")) =>
          val tags = q.get("tags").toSeq.flatMap(_.split(",")).map(_.split(":", 2).toSeq)
          val points = s.points.filter(p => p.name == q("metric") && tags.forall(t => p.tags.getOrElse(Map()).get(t.head) == t.lift(1)))
          bulk(points, q, q("period").toLong, aggregators(q("aggregator")), q("limit").toInt)
        case ("GET", List("check-metrics")) =>
          val Array(metric, op, number) = q("condition").split(" ")
          bulk(s.points.filter(_.name == metric), q, q.get("interval").fold(60L)(_.toLong), _.count(operators(op)(_, number.toDouble)), Int.MaxValue)
      }
    }
  }

  object StubServer {
    def main(args: Array[String]): Unit = println(s"stand-in server on http://localhost:${new StubServer(args.headOption.fold(9000)(_.toInt)).port}")
  }
}
