package com.elronor.cavellc {

  import com.elronor.cavellc.Stand._
  import com.elronor.cavellc.models.User
  import org.junit.Assert._
  import org.junit.Test

  import scala.concurrent.ExecutionContext.Implicits.global

  class UsersTest {
    @Test def signupConfirmLoginInfoUpdateSearch(): Unit = {
      val email = unique("ann") + "@example.com"
      val users = client().users
      await(users.postRegister(email))
      assertEquals(User(email, "Ann", "Lee"), await(users.postConfirm("Ann", "Lee", "pw1", server.mail(email))))
      assertEquals(404, status(users.postConfirm("Ann", "Lee", "pw1", server.mail(email))))
      val me = client(Some(await(users.postLogin(email, "pw1")).token)).users
      assertEquals(User(email, "Ann", "Lee"), await(me.getInfo()))
      assertEquals(User(email, "Ann", "Smith"), await(me.patchInfo(lastName = Some("Smith"))))
      assertEquals(User(email, "Ann", "Smith"), await(me.getInfo()))
      assertEquals(Seq(User(email, "Ann", "Smith")), await(users.getSearch(email)))
      assertEquals(Nil, await(users.getSearch("nobody@example.com")))
    }

    @Test def forgotAndResetPasswordThenLogin(): Unit = {
      val email = unique("bob") + "@example.com"
      signup(email, "old")
      val users = client().users
      await(users.postForgotPassword(email))
      await(users.postResetPassword("new", server.mail(email)))
      assertEquals(404, status(users.postResetPassword("other", server.mail(email))))
      assertEquals(401, status(users.postLogin(email, "old")))
      assertEquals(User(email, "Ann", "Lee"), await(client(Some(await(users.postLogin(email, "new")).token)).users.getInfo()))
    }

    @Test def callsOfTheLoggedInUserNeedALogin(): Unit = {
      assertEquals(401, status(client().users.getInfo()))
      assertEquals(401, status(client(Some("not-a-login")).users.getOrganizations()))
    }
  }
}
