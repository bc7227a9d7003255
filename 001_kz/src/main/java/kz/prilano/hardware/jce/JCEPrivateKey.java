package kz.prilano.hardware.jce;

/**
 * Закрытый ключ на устройстве (ссылка на объект устройства)
 */
public class JCEPrivateKey {
    /** Имя объекта */
    private String name;
    /** Тип алгоритма: 1-2 ГОСТ, 3-8 RSA */
    private int algId;

    public JCEPrivateKey(String name, int algId) {
        this.name = name;
        this.algId = algId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAlgId() {
        return algId;
    }

    /**
     * Имя алгоритма ключа: "ECGOST3410" или "RSA"
     */
    public String getAlgorithm() {
        return (algId == 1 || algId == 2) ? "ECGOST3410" : "RSA";
    }
}
