package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Organization tokens and team tokens have separate calls for create, read and delete, each
   * keyed by id. The organization-wide list returns team tokens as well as organization tokens.
   * Creating a token takes only a description, and the new token comes back in the result.
   */
  trait Tokens {
    /**
     * Returns all organization and team tokens for an organization.
     */
    def getOrganizationsByOrganization(
      organization: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Token]]

    /**
     * Create new organization token.
     */
    def postOrganizationsByOrganization(
      organization: String,
      description: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Token]

    /**
     * Returns details about an organization token.
     */
    def getOrganizationsByOrganizationAndId(
      organization: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Token]

    /**
     * Delete organization token.
     */
    def deleteOrganizationsByOrganizationAndId(
      organization: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Returns all team tokens for a team.
     */
    def getOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Token]]

    /**
     * Create new team token.
     */
    def postOrganizationsAndTeamsByOrganizationAndTeam(
      organization: String,
      team: String,
      description: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Token]

    /**
     * Returns details about a team token.
     */
    def getOrganizationsAndTeamsByOrganizationAndTeamAndId(
      organization: String,
      team: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Token]

    /**
     * Delete team token.
     */
    def deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(
      organization: String,
      team: String,
      id: String
    ) (implicit ec: ExecutionContext): Future[Unit]

  }
}
