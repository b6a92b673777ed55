/*
 * Builds a rotating plan with programming tasks by week, English and entrepreneurship topics by
 * month, and meals by day. The programming blocks are expanded once, lazily, into a flat list of
 * weeks. An index past the end of a fixed list wraps around a short cycle list, and English and
 * entrepreneurship share one helper for that list-then-cycle lookup. Meals wrap with floorMod, so
 * any day number, even a negative one, picks an entry. Week and month indexes start at zero and
 * must not be negative.
 */
package com.example.conector

/**
 * Plan de estudio y de comidas: temas de programación por semana, inglés y emprendimiento
 * por mes, y menús de desayuno, almuerzo y cena que rotan por día.
 */
object Plan {

    /** Programación: (semanas, subtemas (se reparten por orden), recurso). */
    private val PROGRAMACION: List<Triple<Int, List<String>, String>> = listOf(
        Triple(1,  listOf("Instala Python y VS Code, y crea tu cuenta de GitHub"), "https://code.visualstudio.com/"),
        Triple(10, listOf("CS50P semana 0: funciones y variables", "CS50P semana 1: condicionales",
            "CS50P semana 2: bucles", "CS50P semana 3: excepciones", "CS50P semana 4: librerías",
            "CS50P semana 5: pruebas", "CS50P semana 6: archivos", "CS50P semana 7: expresiones regulares",
            "CS50P semana 8: programación orientada a objetos", "CS50P semana 9: extras"),
            "https://cs50.harvard.edu/python/"),
        Triple(3,  listOf("Proyecto final CS50P: idea", "Proyecto final CS50P: programarlo",
            "Proyecto final CS50P: entrega"), "https://cs50.harvard.edu/python/"),
        Triple(6,  listOf("Automate the Boring Stuff: listas y diccionarios", "Automate the Boring Stuff: texto",
            "Automate the Boring Stuff: expresiones regulares", "Automate the Boring Stuff: archivos",
            "Automate the Boring Stuff: Excel y CSV", "Automate the Boring Stuff: datos de la web"),
            "https://automatetheboringstuff.com/"),
        Triple(4,  listOf("POO: clases y objetos", "POO: herencia", "POO: dataclasses", "POO: mini proyecto"),
            "https://docs.python.org/es/3/tutorial/classes.html"),
        Triple(3,  listOf("Git: commits y ramas", "GitHub: pull requests y README", "GitHub: ordena tus proyectos"),
            "https://docs.github.com/es/get-started"),
        Triple(4,  listOf("Linux: Bandit niveles 0 a 8", "Linux: Bandit 9 a 16", "Linux: Bandit 17 a 24", "Linux: Bandit 25 a 33"),
            "https://overthewire.org/wargames/bandit/"),
        Triple(4,  listOf("Redes: modelo OSI y TCP/IP", "Redes: IP, puertos y DNS", "Redes: HTTP y HTTPS",
            "Redes: TryHackMe Pre Security"), "https://tryhackme.com/"),
        Triple(5,  listOf("SQL: SELECT y WHERE", "SQL: JOIN", "SQL: crear tablas", "SQL: Python con sqlite3",
            "SQL: mini proyecto"), "https://docs.python.org/es/3/library/sqlite3.html"),
        Triple(5,  listOf("Flask: rutas", "Flask: plantillas", "Flask: formularios",
            "Flask: base de datos", "Flask: publícalo en tu VPS"), "https://flask.palletsprojects.com/"),
        Triple(4,  listOf("APIs: requests y JSON", "APIs: usa una API real", "FastAPI: tu propia API",
            "FastAPI: pruebas"), "https://fastapi.tiangolo.com/es/"),
        Triple(6,  listOf("TryHackMe: introducción a la ciberseguridad", "TryHackMe: Linux para seguridad",
            "TryHackMe: redes para seguridad", "TryHackMe: Nmap en sus laboratorios",
            "TryHackMe: seguridad web", "TryHackMe: primeras salas fáciles"), "https://tryhackme.com/"),
        Triple(8,  listOf("PortSwigger: inyección SQL", "PortSwigger: XSS", "PortSwigger: autenticación",
            "PortSwigger: control de acceso", "PortSwigger: path traversal", "PortSwigger: CSRF",
            "PortSwigger: SSRF", "PortSwigger: repaso"), "https://portswigger.net/web-security"),
        Triple(4,  listOf("Python y seguridad: hashes", "Python y seguridad: escáner de puertos (solo en tu laboratorio)",
            "Python y seguridad: analizar logs", "Python y seguridad: tu herramienta"), "https://docs.python.org/es/3/"),
        Triple(4,  listOf("Laboratorio: VirtualBox y Kali", "Laboratorio: Metasploitable 2",
            "Laboratorio: DVWA", "Laboratorio: Juice Shop"), "https://www.virtualbox.org/"),
        Triple(6,  listOf("picoCTF: criptografía", "picoCTF: web", "picoCTF: forense",
            "picoCTF: ingeniería inversa", "picoCTF: binarios", "picoCTF: repaso"), "https://picoctf.org/"),
        Triple(6,  listOf("Portafolio: idea", "Portafolio: base", "Portafolio: funciones",
            "Portafolio: pruebas", "Portafolio: documentación", "Portafolio: publícalo"), "https://github.com/"),
        Triple(12, listOf("eJPT: metodología", "eJPT: reconocimiento", "eJPT: enumeración",
            "eJPT: explotación", "eJPT: post-explotación", "eJPT: pivoting", "eJPT: web",
            "eJPT: informes", "eJPT: laboratorios", "eJPT: simulacro 1", "eJPT: simulacro 2",
            "eJPT: repaso final"), "https://ine.com/")
    )

    /** Al terminar la programación, se rotan estas tareas. */
    private val PROGRAMACION_CICLO: List<Pair<String, String>> = listOf(
        "Hack The Box: una máquina fácil o mediana" to "https://www.hackthebox.com/",
        "Proyecto propio: agrega una función" to "https://github.com/",
        "Escribe un writeup de lo que resolviste" to "https://github.com/",
        "Contribuye a un proyecto open source" to "https://github.com/"
    )

    /** Una entrada por semana; si faltan subtemas se repite el último. */
    private val SEMANAS: List<Pair<String, String>> by lazy {
        // Each triple becomes `total` weekly entries, and week k of a block takes subtopic k,
        // clamped to the last one. A block with a total above zero therefore needs at least one
        // subtopic. In the current data every block has exactly as many subtopics as weeks, so the
        // clamp never applies. The totals add up to 95 weeks: the setup week is index 0, CS50P
        // fills 1–10 and the final project fills 11–13.
        PROGRAMACION.flatMap { (total, subtemas, link) ->
            List(total) { k -> subtemas[minOf(k, subtemas.size - 1)] to link }
        }
    }

    /** Temas de inglés (uno por mes) → al acabarlos, rota la lista de abajo. */
    private val INGLES: List<String> = listOf(
        "abecedario y sonidos", "saludos y presentarte", "números, días y meses",
        "presente simple", "la casa y la vida diaria", "preguntas simples",
        "pasado simple", "comida y compras", "inglés técnico: input, output, error",
        "leer mensajes de error", "futuro (will / going to)", "escuchar y repetir",
        "presente perfecto", "hablar de tu trabajo", "documentación de Python",
        "conversación en HelloTalk", "condicionales (if)", "vocabulario de ciberseguridad",
        "artículos técnicos", "videos sin subtítulos", "escribir un README",
        "explicar tu código en voz alta", "conversación técnica", "repaso general")

    /** Al terminar la lista, el inglés sigue con estos temas cada mes. */
    private val INGLES_CICLO: List<String> = listOf(
        "charlas técnicas", "entrevista de trabajo", "correos profesionales",
        "un libro corto", "debatir en HelloTalk", "presentar un proyecto")

    /** Pasos de emprendimiento (uno por mes) → al acabarlos, rota la de abajo. */
    private val EMPRENDIMIENTO: List<String> = listOf(
        "Escribe 10 problemas que puedes resolver", "Elige 1 idea y a quién ayuda",
        "Habla con 5 personas de tu público", "Crea una página simple",
        "Calcula costos y precio", "Nombre y logo", "Versión mínima del producto",
        "Pruébalo con 3 personas", "Publica contenido 2 veces por semana",
        "Aprende SEO básico", "Busca tu primera venta", "Revisa números: seguir, ajustar o cerrar",
        "Mejora con lo que te dijeron", "Automatiza una parte con Python",
        "Arma tu portafolio", "Ofrece un servicio freelance pequeño",
        "Pide testimonios", "Crea plantillas y procesos",
        "Segunda fuente de ingresos", "Aprende a negociar precios",
        "Marca personal en LinkedIn", "Colabora con otra persona",
        "Planea el año siguiente", "Revisión de los 2 años")

    /** Cuando acaban los pasos, tu negocio sigue con estas actividades mensuales. */
    private val EMPRENDIMIENTO_CICLO: List<String> = listOf(
        "Revisa tus números del mes", "Mejora tu producto o servicio", "Busca un cliente nuevo",
        "Publica un caso de éxito", "Automatiza una tarea repetitiva", "Aprende algo nuevo de ventas")

    /**
     * Public so callers can pass it back into menu. It has seven entries, so with a day count,
     * menu picks index dia mod 7: day 10 gives index 3 and day -1 gives index 6.
     */
    val DESAYUNOS: List<String> = listOf(
        "3 huevos revueltos con tomate + 1 tortilla o pan integral + 1 fruta",
        "Avena 50 g con leche 250 ml + 1 plátano + 1 cucharada de maní",
        "2 huevos + queso fresco 60 g + 2 tortillas + café sin azúcar",
        "Yogur natural 200 g + avena 40 g + 1 fruta + nueces 10 g",
        "2 rebanadas de pan integral con 2 huevos y aguacate 40 g + 1 fruta",
        "Frijoles 150 g + 2 huevos + 1 tortilla",
        "Batido: leche 300 ml + plátano + avena 30 g + 1 cucharada de maní")

    /**
     * Rotates through menu the same way as the breakfasts, seven entries on a seven-day cycle.
     */
    val ALMUERZOS: List<String> = listOf(
        "Pollo a la plancha 150 g + arroz 120 g + ensalada grande",
        "Carne molida magra 130 g + frijoles 150 g + verduras + 1 tortilla",
        "Pescado o atún 150 g + papa 200 g + ensalada",
        "Pollo 150 g + pasta integral 120 g + brócoli",
        "Lentejas 250 g + 1 huevo + arroz 80 g + ensalada",
        "Bistec de res 130 g + camote o papa 180 g + verduras",
        "Arroz con pollo: pollo 150 g + arroz 120 g + muchas verduras")

    /**
     * Seven entries, picked by menu with the same day index as the other two meals, so each day's
     * three meals stay aligned.
     */
    val CENAS: List<String> = listOf(
        "Omelette de 3 huevos con verduras + 1 tortilla",
        "Ensalada grande con pollo 120 g + 1 papa pequeña",
        "1 lata de atún en agua + verduras + 2 tostadas",
        "Sopa de verduras con pollo 120 g",
        "Queso fresco 80 g + 2 huevos + verduras + 1 tortilla",
        "Frijoles 150 g + pollo 100 g + ensalada",
        "Yogur natural 200 g + 1 fruta + 2 huevos duros")

    /** Tema por índice: primero los de la lista, luego el ciclo. */
    private fun <T> tema(lista: List<T>, ciclo: List<T>, i: Int): T =
        if (i < lista.size) lista[i] else ciclo[(i - lista.size) % ciclo.size]

    /** Recurso de una semana (0 = primera): primero las del plan, luego el ciclo. */
    fun programacion(semana: Int): Pair<String, String> {
        // Weeks 0–94 come from the expanded plan. After that the four cycle tasks repeat: week 95
        // gives index 0, week 97 gives index 2 and week 99 gives index 0 again. A negative week
        // still passes the first test and fails on the list lookup.
        return if (semana < SEMANAS.size) SEMANAS[semana]
               else PROGRAMACION_CICLO[(semana - SEMANAS.size) % PROGRAMACION_CICLO.size]
    }

    /**
     * INGLES has 24 topics, one per month for months 0–23. Month 24 starts the six-item cycle, and
     * month 31 gives (31 - 24) % 6 = 1, "entrevista de trabajo".
     */
    fun ingles(mes: Int): String = tema(INGLES, INGLES_CICLO, mes)
    /**
     * Also 24 fixed steps and a six-item cycle, so month 30 gives (30 - 24) % 6 = 0, "Revisa tus
     * números del mes".
     */
    fun emprendimiento(mes: Int): String = tema(EMPRENDIMIENTO, EMPRENDIMIENTO_CICLO, mes)

    /** Comida del día, rotando por día. */
    fun menu(lista: List<String>, dia: Int): String = lista[Math.floorMod(dia, lista.size)]
}
