package max.launcher

object ServerResolver {

    // Endereços base do servidor, em ordem; o padrão é o servidor substituto (stubs/) nesta máquina
    var baseUrls = listOf("http://localhost:8080/")

    fun buildApiUrls(path: String): List<String> = baseUrls.map { it + path }
}
