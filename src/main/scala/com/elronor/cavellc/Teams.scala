package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Team calls sit under an organization, though the parameter names vary: postOrganizationsByOrg
   * takes org, and the metric delete takes organizationName and teamName. User management mirrors
   * Organizations but works per team, with users identified by email and a role required for both
   * adding and updating. Deleting a team, a metric or a team member cannot be undone.
   */
  trait Teams {
    /**
     * Returns a list of teams in this organization.
     */
    def getOrganizationsByOrganization(
      organization: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Team]]

    /**
     * Creates a new team.
     */
    def postOrganizationsByOrg(
      org: String,
      name: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Team]

    /**
     * Return the Team with this name.
     */
    def getOrganizationsByOrganizationAndTeam(
      organization: String,
      team: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Team]

    /**
     * Delete the specified metric, removing all data points for it. This
     * delete cannot be undone.
     */
    def deleteOrganizationsAndMetricNamesByOrganizationNameAndTeamNameAndMetric(
      organizationName: String,
      teamName: String,
      metric: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Get all approved users on this team.
     */
    def getOrganizationsAndUsersByOrganizationAndTeam(
      organization: String,
      team: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Member]]

    /**
     * Directly create an approved user on the team.
     */
    def postOrganizationsAndUsersByOrganizationAndTeam(
      organization: String,
      team: String,
      email: String,
      role: com.elronor.cavellc.models.Role
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Update the specified user's information.
     */
    def patchOrganizationsAndUsersByOrganizationAndTeamAndEmail(
      organization: String,
      team: String,
      email: String,
      role: com.elronor.cavellc.models.Role
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Remove access for this user to the team. This action cannot be undone.
     */
    def deleteOrganizationsAndUsersByOrganizationAndTeamAndEmail(
      organization: String,
      team: String,
      email: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Deletes the Team with this name. This action cannot be undone.
     */
    def deleteOrganizationsByOrganizationAndTeam(
      organization: String,
      team: String
    ) (implicit ec: ExecutionContext): Future[Unit]

  }
}
