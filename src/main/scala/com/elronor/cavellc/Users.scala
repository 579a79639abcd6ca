package com.elronor.cavellc {

  import com.elronor.cavellc.models.json._

  import scala.concurrent.{ExecutionContext, Future}

  /**
   * Signup runs in order: postRegister sends the confirmation token, and postConfirm uses that
   * token together with the name and password to create the user. postLogin then returns the Auth.
   * A password reset likewise needs postForgotPassword first, because postResetPassword takes the
   * token it sends. getInfo, patchInfo and getOrganizations take no user argument and act on the
   * logged in user. getSearch expects an exact email address as q.
   */
  trait Users {
    /**
     * Initiate a new account for the user with this email address. This
     * endpoint will send an email with a confirmation token used to
     * complete signup.
     */
    def postRegister(
      email: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Completes a registration for a user
     */
    def postConfirm(
      firstName: String,
      lastName: String,
      password: String,
      confirmationToken: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.User]

    /**
     * Log in a user using an email address and a password.
     */
    def postLogin(
      email: String,
      password: String
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.Auth]

    /**
     * initiate a password reset for this email address. Will send an email
     * with further instructions.
     */
    def postForgotPassword(
      email: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Complete the password reset process, setting a new password for the
     * account using the token from the forgot password step.
     */
    def postResetPassword(
      password: String,
      token: String
    ) (implicit ec: ExecutionContext): Future[Unit]

    /**
     * Return information about the logged in user.
     */
    def getInfo(
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.User]

    /**
     * Update information for the logged in user.
     */
    def patchInfo(
      firstName: Option[String] = None,
      lastName: Option[String] = None,
      password: Option[String] = None
    ) (implicit ec: ExecutionContext): Future[com.elronor.cavellc.models.User]

    /**
     * Returns a list of organizations the currently logged in user belongs
     * to.
     */
    def getOrganizations(
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.UserOrganization]]

    /**
     * Returns a list of teams that the currently logged in user belongs to
     * within this organization.
     */
    def getOrganizationsAndTeamsByName(
      name: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.UserTeam]]

    /**
     * Search for users across all organizations. For now this endpoint
     * requires an exact email address to be passed.
     */
    def getSearch(
      q: String
    ) (implicit ec: ExecutionContext): Future[Seq[com.elronor.cavellc.models.User]]

  }
}
