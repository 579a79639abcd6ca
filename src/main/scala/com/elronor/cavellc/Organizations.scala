package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Organizations are addressed by name in every call except post, which creates one from a name,
   * an email and a notification URL. patchByName takes email and notificationUrl as options, so
   * either can be sent alone. Members are identified by email within the named organization.
   * postUsersByName and patchUsersByNameAndEmail take the same arguments, but the first adds a
   * user and the second changes an existing one, and both require a role.
   */
  trait Organizations {
    /**
     * Creates a new organization.
     */
    def post(
      name: String,
      email: String,
      notificationUrl: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Organization]

    /**
     * Get the organization with this name.
     */
    def getByName(
      name: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Organization]

    /**
     * Updates the organization with this name.
     */
    def patchByName(
      name: String,
      email: Option[String] = None,
      notificationUrl: Option[String] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Organization]

    /**
     * Deletes the organization with this name. This action cannot be undone.
     */
    def deleteByName(
      name: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Delete the specified metric, removing all data points for it. This
     * delete cannot be undone.
     */
    def deleteMetricNamesByNameAndMetric(
      name: String,
      metric: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Get all approved users in your organization.
     */
    def getUsersByName(
      name: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.Member]]

    /**
     * Directly create an approved user in the organization.
     */
    def postUsersByName(
      name: String,
      email: String,
      role: com.elronor.cavellc.models.Role
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Update the specified user's information.
     */
    def patchUsersByNameAndEmail(
      name: String,
      email: String,
      role: com.elronor.cavellc.models.Role
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Remove access for this user to the organization. The user will still
     * be able to log in, but they will no longer be part of your
     * organization. This action cannot be undone.
     */
    def deleteUsersByNameAndEmail(
      name: String,
      email: String
    ) (implicit ec: ExecutionContext): Future[Unit]

  }
}
