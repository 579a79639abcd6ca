package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Each operation comes in two forms, one scoped to an organization and one to a team inside it,
   * and both return futures run on the caller's ExecutionContext. The list calls page with limit
   * and offset: with the default limit of 20, offsets 0, 20 and 40 fetch the first three pages.
   * Creating an alert requires description, enabled, period and condition, while the patch calls
   * take every field as an Option and have no condition parameter at all, so a condition can only
   * be set when the alert is created. Routing is a plain string-to-string map in both forms.
   */
  trait Alerts {
    /**
     * Returns information about all alerts in the team. By default, only the
     * first 20 alerts are returned - see the limit parameter for details on
     * how to page through large result sets.
     */
    def getOrganizationsByOrganization(
      organization: String,
      limit: Int = 20,
      offset: Int = 0
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Alert]]

    /**
     * Creates a new alert.
     */
    def postOrganizationsByOrganization(
      organization: String,
      description: String,
      enabled: Boolean,
      period: String,
      condition: String,
      handbookUrl: Option[String] = None,
      routing: Option[Map[String, String]] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Update the specified alert.
     */
    def patchOrganizationsByOrganizationAndId(
      organization: String,
      id: String,
      description: Option[String] = None,
      enabled: Option[Boolean] = None,
      period: Option[String] = None,
      handbookUrl: Option[String] = None,
      routing: Option[Map[String, String]] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Return the alert with this id.
     */
    def getOrganizationsByOrganizationAndId(
      organization: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Expires this alert, effectively deleting it but retaining the data for
     * historic reporting. This action cannot be undone.
     */
    def deleteOrganizationsByOrganizationAndId(
      organization: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Returns information about all alerts in the team. By default, only the
     * first 20 alerts are returned - see the limit parameter for details on
     * how to page through large result sets.
     */
    def getOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String,
      limit: Int = 20,
      offset: Int = 0
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Alert]]

    /**
     * Creates a new alert.
     */
    def postOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String,
      description: String,
      enabled: Boolean,
      period: String,
      condition: String,
      handbookUrl: Option[String] = None,
      routing: Option[Map[String, String]] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Update the specified alert.
     */
    def patchOrganizationsAndTeamsByOrganizationAndTeamAndId(
      organization: String,
      team: String,
      id: String,
      description: Option[String] = None,
      enabled: Option[Boolean] = None,
      period: Option[String] = None,
      handbookUrl: Option[String] = None,
      routing: Option[Map[String, String]] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Return the alert with this id.
     */
    def getOrganizationsAndTeamsByOrganizationAndTeamAndId(
      organization: String,
      team: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Alert]

    /**
     * Expires this alert, effectively deleting it but retaining the data for
     * historic reporting. This action cannot be undone.
     */
    def deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(
      organization: String,
      team: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[Unit]

  }
}
