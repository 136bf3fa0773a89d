package net.renleza.runtime;

/**
 * Mòdul que la runtime carrega.
 *
 * <p>Declara-la al manifest del JAR del mòdul:</p>
 *
 * <pre>
 * RenleZa-Module: el.meu.paquet.MeuModul
 * RenleZa-Min-Java: 17       (opcional; per defecte 8)
 * RenleZa-Min-Client: 2.0.0  (opcional)
 * RenleZa-Mc: 1.20.*         (opcional; patrons separats per comes)
 * </pre>
 *
 * <p>La classe ha de tindre un constructor sense arguments. Un mòdul que
 * falle en carregar-se s'avisa al log i queda desactivat; els altres es
 * carreguen igual.</p>
 */
public interface RenlezaModule {

    /** Identificador curt del mòdul, per al log. */
    String id();

    /** S'executa una sola vegada, durant l'arrencada de la JVM del joc. */
    void install(ModuleContext context) throws Exception;
}
