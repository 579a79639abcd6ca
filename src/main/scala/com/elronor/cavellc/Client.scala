/*
 * Typed HTTP client for the user, organization, team, token, alert and metric endpoints. Each
 * endpoint method only picks a verb, a path and a JSON payload and hands them to `call`, which
 * does all the network work. `call` encodes the path and adds the User-Agent header, plus a Bearer
 * Authorization header when the client has a token. It sends the payload as a query string (a GET
 * with an object) or as a JSON body, and turns any non-2xx reply into a failed Future. It reads
 * other replies with the Reads for the expected type from models.json. The client keeps no mutable
 * state of its own; `obj` drops None arguments, so None means "leave this field out".
 */
package com.elronor.cavellc {

  import com.elronor.cavellc.models._
  import com.elronor.cavellc.models.json._
  import org.joda.time.DateTime
  import play.api.libs.json._
  import play.api.libs.ws.WSClient

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Holds the HTTP status and raw reply text of a non-2xx reply. `call` throws it inside the
   * Future's map, so callers get a failed Future they can match on, e.g. FailedRequest(404, _).
   */
  case class FailedRequest(status: Int, body: String) extends Exception(s"$status $body")

  class Client(ws: WSClient, apiUrl: String, token: Option[String] = None) {
    /**
     * Lets call[Unit] accept any reply: an empty body (read as JsNull) and any JSON both become
     * (). Endpoints that answer 204, or with a body the caller ignores, still succeed.
     */
    private implicit val unitReads: Reads[Unit] = Reads(_ => JsSuccess(()))

    /**
     * Builds a payload and removes every field whose value is JsNull. Play writes a None Option as
     * JsNull, so obj("email" -> Some("a@b"), "notificationUrl" -> None) yields {"email":"a@b"}.
     * The PATCH methods rely on this to send only the fields being changed.
     */
    private def obj(fields: (String, Json.JsValueWrapper)*) = JsObject(Json.obj(fields: _*).fields.filter(_._2 != JsNull))
    private def orgPath(organization: String, rest: String*) = Seq("organizations", organization) ++ rest
    /**
     * Nests under orgPath: teamPath("acme", "db", "tokens") becomes
     * organizations/acme/teams/db/tokens.
     */
    private def teamPath(organization: String, team: String, rest: String*) = orgPath(organization, "teams" +: team +: rest: _*)

    /**
     * Every endpoint method goes through here. T's Reads decides how the reply is parsed and
     * `body` decides where the payload goes; the default JsNull means no payload at all.
     */
    private def call[T: Reads](method: String, path: Seq[String], body: JsValue = JsNull)(implicit ec: ExecutionContext): Future[T] = {
      // Each segment is form-encoded, which turns a space into "+". That "+" is then replaced by
      // "%20" so the path keeps a real space. A literal "+" in a name was already encoded as "%2B"
      // and is untouched. Example: "acme corp" becomes "acme%20corp", and the segments join as
      // "/organizations/acme%20corp".
      val holder = ws.url(apiUrl + path.map(java.net.URLEncoder.encode(_, "UTF-8").replace("+", "%20")).mkString("/", "/", ""))
        .withHeaders(Seq("User-Agent" -> Constants.UserAgent) ++ token.map(t => "Authorization" -> s"Bearer $t"): _*).withMethod(method)
      (body match {
        // No payload: the request carries neither query parameters nor a body.
        case JsNull => holder
        // A GET sends its object as query parameters. Strings go as they are and other values as
        // their JSON text, so period 60 becomes period=60 and Aggregator.Mean, written as the
        // string "mean", becomes aggregator=mean. Fields that obj removed are simply absent.
        case query: JsObject if method == "GET" => holder.withQueryString(query.fields.map { case (k, JsString(v)) => k -> v case (k, v) => k -> v.toString }: _*)
        // Every other payload goes as a JSON body. This includes the JsArray of posted metrics and
        // any JsObject sent with POST, PATCH or DELETE.
        case _ => holder.withBody(body)
      }).execute().map { r =>
        // The 2xx check uses integer division: 204/100 = 2 passes, 404/100 = 4 throws. An empty
        // 2xx body is read as JsNull, which only Unit (through unitReads) accepts. For any other
        // T, `as` throws JsResultException and the Future fails with that instead.
        if (r.status / 100 != 2) throw FailedRequest(r.status, r.body)
        (if (r.body.isEmpty) JsNull else r.json).as[T]
      }
    }

    /**
     * Account endpoints under /users. getInfo, patchInfo and the two organization listings send
     * nothing that names a user, so only this client's Authorization header says whose data is
     * meant.
     */
    object users extends Users {
      def postRegister(email: String)(implicit ec: ExecutionContext) = call[Unit]("POST", Seq("users", "register"), obj("email" -> email))
      def postConfirm(firstName: String, lastName: String, password: String, confirmationToken: String)(implicit ec: ExecutionContext) = call[User]("POST", Seq("users", "confirm"), obj("firstName" -> firstName, "lastName" -> lastName, "password" -> password, "confirmationToken" -> confirmationToken))
      /**
       * The Auth token returned here is what a second Client takes as its `token` argument, as
       * signup in the tests does.
       */
      def postLogin(email: String, password: String)(implicit ec: ExecutionContext) = call[Auth]("POST", Seq("users", "login"), obj("email" -> email, "password" -> password))
      def postForgotPassword(email: String)(implicit ec: ExecutionContext) = call[Unit]("POST", Seq("users", "forgot-password"), obj("email" -> email))
      def postResetPassword(password: String, token: String)(implicit ec: ExecutionContext) = call[Unit]("POST", Seq("users", "reset-password"), obj("password" -> password, "token" -> token))
      def getInfo()(implicit ec: ExecutionContext) = call[User]("GET", Seq("users", "info"))
      /**
       * Any of the three left as None is dropped by obj, so patchInfo(lastName = Some("Smith"))
       * sends {"lastName":"Smith"} only.
       */
      def patchInfo(firstName: Option[String], lastName: Option[String], password: Option[String])(implicit ec: ExecutionContext) = call[User]("PATCH", Seq("users", "info"), obj("firstName" -> firstName, "lastName" -> lastName, "password" -> password))
      def getOrganizations()(implicit ec: ExecutionContext) = call[Seq[UserOrganization]]("GET", Seq("users", "organizations"))
      def getOrganizationsAndTeamsByName(name: String)(implicit ec: ExecutionContext) = call[Seq[UserTeam]]("GET", Seq("users", "organizations", name, "teams"))
      /**
       * Although this is a GET, the search term still travels as ?q=... through call's
       * query-string case.
       */
      def getSearch(q: String)(implicit ec: ExecutionContext) = call[Seq[User]]("GET", Seq("users", "search"), obj("q" -> q))
    }

    object organizations extends Organizations {
      def post(name: String, email: String, notificationUrl: String)(implicit ec: ExecutionContext) = call[Organization]("POST", Seq("organizations"), obj("name" -> name, "email" -> email, "notificationUrl" -> notificationUrl))
      def getByName(name: String)(implicit ec: ExecutionContext) = call[Organization]("GET", orgPath(name))
      /**
       * Only the Some arguments reach the body; a field left as None keeps its value on the server
       * side, as the organization test checks.
       */
      def patchByName(name: String, email: Option[String], notificationUrl: Option[String])(implicit ec: ExecutionContext) = call[Organization]("PATCH", orgPath(name), obj("email" -> email, "notificationUrl" -> notificationUrl))
      /**
       * Deletes are read as Unit, so whatever body comes back is ignored and only the status
       * matters.
       */
      def deleteByName(name: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", orgPath(name))
      def deleteMetricNamesByNameAndMetric(name: String, metric: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", orgPath(name, "metric-names", metric))
      def getUsersByName(name: String)(implicit ec: ExecutionContext) = call[Seq[Member]]("GET", orgPath(name, "users"))
      def postUsersByName(name: String, email: String, role: Role)(implicit ec: ExecutionContext) = call[Unit]("POST", orgPath(name, "users"), obj("email" -> email, "role" -> role))
      def patchUsersByNameAndEmail(name: String, email: String, role: Role)(implicit ec: ExecutionContext) = call[Unit]("PATCH", orgPath(name, "users", email), obj("role" -> role))
      def deleteUsersByNameAndEmail(name: String, email: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", orgPath(name, "users", email))
    }

    /**
     * Team endpoints mirror the organization ones one level down, each built with teamPath. The
     * team name is its own segment, so "web ops" travels as web%20ops.
     */
    object teams extends Teams {
      def getOrganizationsByOrganization(organization: String)(implicit ec: ExecutionContext) = call[Seq[Team]]("GET", orgPath(organization, "teams"))
      def postOrganizationsByOrg(org: String, name: String)(implicit ec: ExecutionContext) = call[Team]("POST", orgPath(org, "teams"), obj("name" -> name))
      def getOrganizationsByOrganizationAndTeam(organization: String, team: String)(implicit ec: ExecutionContext) = call[Team]("GET", teamPath(organization, team))
      def deleteOrganizationsAndMetricNamesByOrganizationNameAndTeamNameAndMetric(organizationName: String, teamName: String, metric: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", teamPath(organizationName, teamName, "metric-names", metric))
      def getOrganizationsAndUsersByOrganizationAndTeam(organization: String, team: String)(implicit ec: ExecutionContext) = call[Seq[Member]]("GET", teamPath(organization, team, "users"))
      def postOrganizationsAndUsersByOrganizationAndTeam(organization: String, team: String, email: String, role: Role)(implicit ec: ExecutionContext) = call[Unit]("POST", teamPath(organization, team, "users"), obj("email" -> email, "role" -> role))
      def patchOrganizationsAndUsersByOrganizationAndTeamAndEmail(organization: String, team: String, email: String, role: Role)(implicit ec: ExecutionContext) = call[Unit]("PATCH", teamPath(organization, team, "users", email), obj("role" -> role))
      def deleteOrganizationsAndUsersByOrganizationAndTeamAndEmail(organization: String, team: String, email: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", teamPath(organization, team, "users", email))
      def deleteOrganizationsByOrganizationAndTeam(organization: String, team: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", teamPath(organization, team))
    }

    /**
     * Tokens exist at organization and at team level; the two families differ only in orgPath
     * versus teamPath with "tokens" appended. The create calls return the Token with its id, which
     * the id-based get and delete take back.
     */
    object tokens extends Tokens {
      def getOrganizationsByOrganization(organization: String)(implicit ec: ExecutionContext) = call[Seq[Token]]("GET", orgPath(organization, "tokens"))
      def postOrganizationsByOrganization(organization: String, description: String)(implicit ec: ExecutionContext) = call[Token]("POST", orgPath(organization, "tokens"), obj("description" -> description))
      def getOrganizationsByOrganizationAndId(organization: String, id: String)(implicit ec: ExecutionContext) = call[Token]("GET", orgPath(organization, "tokens", id))
      def deleteOrganizationsByOrganizationAndId(organization: String, id: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", orgPath(organization, "tokens", id))
      def getOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String)(implicit ec: ExecutionContext) = call[Seq[Token]]("GET", teamPath(organization, team, "tokens"))
      def postOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String, description: String)(implicit ec: ExecutionContext) = call[Token]("POST", teamPath(organization, team, "tokens"), obj("description" -> description))
      def getOrganizationsAndTeamsByOrganizationAndTeamAndId(organization: String, team: String, id: String)(implicit ec: ExecutionContext) = call[Token]("GET", teamPath(organization, team, "tokens", id))
      def deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(organization: String, team: String, id: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", teamPath(organization, team, "tokens", id))
    }

    /**
     * The listings page with limit and offset, sent as query parameters because they are GETs. On
     * create, handbookUrl and routing are Options that obj drops when None; routing is written as
     * a JSON object. The patch calls take no condition argument, so their body never carries one.
     */
    object alerts extends Alerts {
      def getOrganizationsByOrganization(organization: String, limit: Int, offset: Int)(implicit ec: ExecutionContext) = call[Seq[Alert]]("GET", orgPath(organization, "alerts"), obj("limit" -> limit, "offset" -> offset))
      def postOrganizationsByOrganization(organization: String, description: String, enabled: Boolean, period: String, condition: String, handbookUrl: Option[String], routing: Option[Map[String, String]])(implicit ec: ExecutionContext) = call[Alert]("POST", orgPath(organization, "alerts"), obj("description" -> description, "enabled" -> enabled, "period" -> period, "condition" -> condition, "handbookUrl" -> handbookUrl, "routing" -> routing))
      def patchOrganizationsByOrganizationAndId(organization: String, id: String, description: Option[String], enabled: Option[Boolean], period: Option[String], handbookUrl: Option[String], routing: Option[Map[String, String]])(implicit ec: ExecutionContext) = call[Alert]("PATCH", orgPath(organization, "alerts", id), obj("description" -> description, "enabled" -> enabled, "period" -> period, "handbookUrl" -> handbookUrl, "routing" -> routing))
      def getOrganizationsByOrganizationAndId(organization: String, id: String)(implicit ec: ExecutionContext) = call[Alert]("GET", orgPath(organization, "alerts", id))
      def deleteOrganizationsByOrganizationAndId(organization: String, id: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", orgPath(organization, "alerts", id))
      def getOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String, limit: Int, offset: Int)(implicit ec: ExecutionContext) = call[Seq[Alert]]("GET", teamPath(organization, team, "alerts"), obj("limit" -> limit, "offset" -> offset))
      def postOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String, description: String, enabled: Boolean, period: String, condition: String, handbookUrl: Option[String], routing: Option[Map[String, String]])(implicit ec: ExecutionContext) = call[Alert]("POST", teamPath(organization, team, "alerts"), obj("description" -> description, "enabled" -> enabled, "period" -> period, "condition" -> condition, "handbookUrl" -> handbookUrl, "routing" -> routing))
      def patchOrganizationsAndTeamsByOrganizationAndTeamAndId(organization: String, team: String, id: String, description: Option[String], enabled: Option[Boolean], period: Option[String], handbookUrl: Option[String], routing: Option[Map[String, String]])(implicit ec: ExecutionContext) = call[Alert]("PATCH", teamPath(organization, team, "alerts", id), obj("description" -> description, "enabled" -> enabled, "period" -> period, "handbookUrl" -> handbookUrl, "routing" -> routing))
      def getOrganizationsAndTeamsByOrganizationAndTeamAndId(organization: String, team: String, id: String)(implicit ec: ExecutionContext) = call[Alert]("GET", teamPath(organization, team, "alerts", id))
      def deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(organization: String, team: String, id: String)(implicit ec: ExecutionContext) = call[Unit]("DELETE", teamPath(organization, team, "alerts", id))
    }

    object metrics extends Metrics {
      /**
       * The list goes as a JSON array, each Metric through metricFormat. An array is not a
       * JsObject, so call sends it as the request body.
       */
      def postOrganizationsByOrganization(organization: String, metrics: Seq[Metric])(implicit ec: ExecutionContext) = call[Unit]("POST", orgPath(organization, "metrics"), Json.toJson(metrics))
      def postOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String, metrics: Seq[Metric])(implicit ec: ExecutionContext) = call[Unit]("POST", teamPath(organization, team, "metrics"), Json.toJson(metrics))
      def getOrganizationsAndMetricNamesByOrganization(organization: String)(implicit ec: ExecutionContext) = call[Seq[MetricInfo]]("GET", orgPath(organization, "metric-names"))
      def getOrganizationsAndTeamsAndMetricNamesByOrganizationAndTeam(organization: String, team: String)(implicit ec: ExecutionContext) = call[Seq[MetricInfo]]("GET", teamPath(organization, team, "metric-names"))
      /**
       * check-metrics is a GET, so condition, start, end and interval travel as query parameters;
       * end and interval are left out when None.
       */
      def getOrganizationsAndCheckMetricsByOrganization(organization: String, condition: String, start: DateTime, end: Option[DateTime], interval: Option[Int])(implicit ec: ExecutionContext) = call[MetricDataBulk]("GET", orgPath(organization, "check-metrics"), obj("condition" -> condition, "start" -> start, "end" -> end, "interval" -> interval))
      def getOrganizationsAndTeamsAndCheckMetricsByOrganizationAndTeam(organization: String, team: String, condition: String, start: DateTime, end: Option[DateTime], interval: Option[Int])(implicit ec: ExecutionContext) = call[MetricDataBulk]("GET", teamPath(organization, team, "check-metrics"), obj("condition" -> condition, "start" -> start, "end" -> end, "interval" -> interval))
      /**
       * All filters become query parameters, e.g.
       * metric=cpu&tags=host:web1&aggregator=mean&period=60 from the example program. A None tags,
       * start or end is left out, while limit is always sent.
       */
      def getOrganizationsByOrganization(organization: String, metric: String, tags: Option[String], aggregator: Aggregator, period: Int, start: Option[DateTime], end: Option[DateTime], limit: Int)(implicit ec: ExecutionContext) = call[MetricDataBulk]("GET", orgPath(organization, "metrics"), obj("metric" -> metric, "tags" -> tags, "aggregator" -> aggregator, "period" -> period, "start" -> start, "end" -> end, "limit" -> limit))
      def getOrganizationsAndTeamsByOrganizationAndTeam(organization: String, team: String, metric: String, tags: Option[String], aggregator: Aggregator, period: Int, start: Option[DateTime], end: Option[DateTime], limit: Int)(implicit ec: ExecutionContext) = call[MetricDataBulk]("GET", teamPath(organization, team, "metrics"), obj("metric" -> metric, "tags" -> tags, "aggregator" -> aggregator, "period" -> period, "start" -> start, "end" -> end, "limit" -> limit))
    }
  }
}
