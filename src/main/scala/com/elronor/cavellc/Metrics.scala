package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._
  import org.joda.time.DateTime

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Every call comes in an organization form and a team form. In getOrganizationsByOrganization
   * and its team twin, the defaulted tags parameter sits before the required aggregator and
   * period, so a positional call must still pass tags; naming the arguments avoids that. Those two
   * calls return at most 60 points unless limit says otherwise, and start and end are optional
   * there. The check-metrics calls require start but leave end and interval optional. Submitted
   * metrics go as one sequence per call, and the result carries no data back, only success or
   * failure of the future.
   */
  trait Metrics {
    /**
     * Submit metrics to be processed. Any metrics submitted here will be
     * attributed to the token used. That is, metrics passed to this method
     * authenticated with an organization token will be part of the
     * organization namespace and be available to all members of the
     * organization.
     */
    def postOrganizationsByOrganization(
      organization: String,
      metrics: Seq[com.elronor.cavellc.models.Metric]
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Submit metrics to be processed. Any metrics submitted here will be
     * attributed to the token used. That is, metrics passed to this method
     * authenticated with an organization token will be part of the
     * organization namespace and be available to all members of the
     * organization.
     */
    def postOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String,
      metrics: Seq[com.elronor.cavellc.models.Metric]
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * List of all of the metric names for which you have submitted data.
     */
    def getOrganizationsAndMetricNamesByOrganization(
      organization: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.MetricInfo]]

    /**
     * List of all of the metric names for which you have submitted data.
     */
    def getOrganizationsAndTeamsAndMetricNamesByOrganizationAndTeam(
      organization: String,
      team: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.MetricInfo]]

    /**
     * Build a time-series of check data for the given query string. This
     * endpoint returns the number of OK, WARNING, CRITICAL, and UNKNOWN
     * events occurring in each time bucket.
     */
    def getOrganizationsAndCheckMetricsByOrganization(
      organization: String,
      condition: String,
      start: DateTime,
      end: Option[DateTime] = None,
      interval: Option[Int] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.MetricDataBulk]

    /**
     * Build a time series of check data for the given query string. This
     * endpoint returns the number of OK, WARNING, CRITICAL, and UNKNOWN
     * events occurring in each time bucket.
     */
    def getOrganizationsAndTeamsAndCheckMetricsByOrganizationAndTeam(
      organization: String,
      team: String,
      condition: String,
      start: DateTime,
      end: Option[DateTime] = None,
      interval: Option[Int] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.MetricDataBulk]

    /**
     * Retrieve a set of metrics in a time range with a given aggregation
     * function.
     */
    def getOrganizationsByOrganization(
      organization: String,
      metric: String,
      tags: Option[String] = None,
      aggregator: com.elronor.cavellc.models.Aggregator,
      period: Int,
      start: Option[DateTime] = None,
      end: Option[DateTime] = None,
      limit: Int = 60
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.MetricDataBulk]

    /**
     * Retrieve a set of metrics in a time range with a given aggregation
     * function.
     */
    def getOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String,
      metric: String,
      tags: Option[String] = None,
      aggregator: com.elronor.cavellc.models.Aggregator,
      period: Int,
      start: Option[DateTime] = None,
      end: Option[DateTime] = None,
      limit: Int = 60
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.MetricDataBulk]

  }
}
