package com.elronor.cavellc {

  import java.util.concurrent.atomic.AtomicInteger

  import com.ning.http.client.AsyncHttpClientConfig
  import play.api.libs.ws.ning.NingWSClient

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.duration._
  import scala.concurrent.{Await, Future}

  /** One stand-in server and WS client for all tests, and the steps that they share. */
  object Stand {
    lazy val server = new stubs.StubServer(0)
    lazy val ws = new NingWSClient(new AsyncHttpClientConfig.Builder().build())
    private val counter = new AtomicInteger

    def unique(prefix: String) = s"$prefix-${counter.incrementAndGet}"
    def client(token: Option[String] = None) = new Client(ws, s"http://localhost:${server.port}", token)
    def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
    def status(f: => Future[_]): Int = try { await(f); 200 } catch { case FailedRequest(s, _) => s }

    def newOrganization() = {
      val name = unique("org")
      await(client().organizations.post(name, "ops@example.com", "http://example.com"))
      name
    }

    /** Registers, confirms and logs in a new user, and returns a client that acts as that user. */
    def signup(email: String, password: String = "secret"): Client = {
      val users = client().users
      await(users.postRegister(email))
      await(users.postConfirm("Ann", "Lee", password, server.mail(email)))
      client(Some(await(users.postLogin(email, password)).token))
    }
  }
}
