/*
 * Plain data carried to and from the service, plus Role and Aggregator, two closed sets of
 * string-valued choices. Also holds the Play JSON formats that Client uses to write payloads and
 * read replies. The macro formats map each case class field to a JSON key of the same name, and
 * Option fields are left out when None.
 */
package com.elronor.cavellc.models {

  import org.joda.time.DateTime

  case class Organization(name: String, email: String, notificationUrl: String)
  case class Team(name: String)
  case class User(email: String, firstName: String, lastName: String)
  case class Member(user: User, role: Role)
  case class UserOrganization(name: String, role: Role)
  case class UserTeam(name: String, role: Role)
  case class Auth(token: String)
  case class Token(id: String, description: String, value: String)
  case class Alert(id: String, description: String, enabled: Boolean, period: String, condition: String,
    handbookUrl: Option[String], routing: Option[Map[String, String]])
  case class Metric(name: String, tags: Option[Map[String, String]], timestamp: DateTime, value: Double)
  case class MetricInfo(name: String, tags: Seq[String])
  case class MetricData(time: DateTime, value: Double)
  case class MetricDataBulk(metrics: Seq[MetricData])

  /**
   * Each case object's wire string is the toString passed to the constructor. enumFormat reads and
   * writes exactly this string, e.g. Role.Admin and "admin".
   */
  sealed abstract class Role(override val toString: String)
  object Role {
    case object Admin extends Role("admin")
    case object Member extends Role("member")
  }

  sealed abstract class Aggregator(override val toString: String)
  object Aggregator {
    case object Count extends Aggregator("count")
    case object Min extends Aggregator("min")
    case object Max extends Aggregator("max")
    case object Mean extends Aggregator("mean")
    case object Sum extends Aggregator("sum")
  }

  object json {
    import play.api.libs.json._

    /**
     * Reads a JSON string and returns the first listed value whose toString equals it. "mean"
     * gives Aggregator.Mean; "median" gives JsError("unknown value median"); a non-string fails in
     * validate[String]. Writes never consult `all`, so a case object missing from the list can be
     * written but not read back.
     */
    private def enumFormat[E](all: E*) = Format[E](
      Reads(_.validate[String].flatMap(s => all.find(_.toString == s).fold[JsResult[E]](JsError(s"unknown value $s"))(JsSuccess(_)))),
      Writes(e => JsString(e.toString)))

    /**
     * Object vals initialise top to bottom. The Member, UserOrganization and UserTeam formats use
     * roleFormat, and Member also uses userFormat, so keep each needed format above the format
     * that uses it.
     */
    implicit val roleFormat: Format[Role] = enumFormat(Role.Admin, Role.Member)
    implicit val aggregatorFormat: Format[Aggregator] = enumFormat(Aggregator.Count, Aggregator.Min, Aggregator.Max, Aggregator.Mean, Aggregator.Sum)
    implicit val organizationFormat = Json.format[Organization]
    implicit val teamFormat = Json.format[Team]
    implicit val userFormat = Json.format[User]
    implicit val memberFormat = Json.format[Member]
    implicit val userOrganizationFormat = Json.format[UserOrganization]
    implicit val userTeamFormat = Json.format[UserTeam]
    implicit val authFormat = Json.format[Auth]
    implicit val tokenFormat = Json.format[Token]
    /**
     * handbookUrl and routing are Options, so a reply without them reads as None rather than
     * failing.
     */
    implicit val alertFormat = Json.format[Alert]
    implicit val metricFormat = Json.format[Metric]
    implicit val metricInfoFormat = Json.format[MetricInfo]
    implicit val metricDataFormat = Json.format[MetricData]
    implicit val metricDataBulkFormat = Json.format[MetricDataBulk]
  }
}
