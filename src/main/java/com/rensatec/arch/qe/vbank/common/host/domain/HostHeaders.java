/*
 * Defines the fixed header layouts for each host protocol key, each layout mapping a header field
 * name to its width. ImmutableMap keeps insertion order, so iterating a layout gives the fields in
 * the order they were put. The field-name constants are shared so each layout uses the same keys.
 * HEADERS selects a layout by protocol key, and PROTOCOL_DATA_HEADERS names the four return fields
 * found in every layout.
 */
package com.rensatec.arch.qe.vbank.common.host.domain;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public final class HostHeaders {

    /**
     * The string values, not the constant names, are the map keys, so any code that looks up a
     * field has to use these values.
     */
    private static final String TRANSACTION_NAME = "transactionName";

    private static final String TIPO = "tipo";

    private static final String SUBTIPO = "subTipo";

    private static final String VERSION = "version";

    private static final String PAIS = "pais";

    private static final String SERVICIO_PRODUCTO = "servicioProducto";

    private static final String USUARIO = "usuario";

    private static final String VERSION_AUTORIZACION = "versionAutorizacion";

    private static final String IDENTIFICADOR_CLIENTE = "identificacionCliente";

    private static final String IDENTIFICADOR_CONTRATO = "identificadorContacto";

    private static final String DESCRIPCION_ERROR = "descripcionError";

    private static final String TIPO_SALIDA_DATOS = "tipoSalidaDatos";

    private static final String CODIGO_RETORNO = "codigoRetorno";

    private static final String AUTORIZACION = "autorizacion";

    private static final String FECHA = "fecha";

    private static final String TIPO_IDENTIFICADOR_CLIENTE = "tipoIdentificadorCliente";

    private static final String CANAL_LLAMANTE = "canalLlamante";

    private static final String MEDIO_ACCESO = "medioAcceso";

    private static final String PUESTO = "puesto";

    private static final String CODIGO_ERROR = "codigoError";

    private static final String BANCO_FISICO = "bancoFisico";

    private static final String OFICINA_FISICA = "oficinaFisica";

    private static final String BANCO_OPERATIVO = "bancoOperativo";

    private static final String OFICINA_OPERATIVA = "oficinaOperativa";

    private static final String ORIGEN_FISICO = "origenFisico";

    private static final String IDIOMA = "idioma";

    private static final String UNKNOW_FIELD = "unknowField";

    /**
     * Throwing here blocks instantiation even when the constructor is reached by reflection.
     */
    private HostHeaders() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * All four keys appear in each of the four layouts below.
     */
    public static final List<String> PROTOCOL_DATA_HEADERS = ImmutableList.of(
            CODIGO_RETORNO,
            CODIGO_ERROR,
            DESCRIPCION_ERROR,
            TIPO_SALIDA_DATOS);

    /**
     * Widths add up to 205. Products such as 2 * 8 are just the widths 16, 20 and 80 written as
     * multiples. ImmutableMap.Builder.build throws IllegalArgumentException if a key is put twice,
     * so a repeated field name fails when the class is loaded.
     */
    private static final Map<String, Integer> QP02 = ImmutableMap.<String, Integer>builder()
            .put(TRANSACTION_NAME, 8)
            .put(TIPO, 2)
            .put(SUBTIPO, 2)
            .put(VERSION, 2)
            .put(PAIS, 2)
            .put(BANCO_FISICO, 4)
            .put(OFICINA_FISICA, 4)
            .put(PUESTO, 4)
            .put(BANCO_OPERATIVO, 4)
            .put(OFICINA_OPERATIVA, 4)
            .put(ORIGEN_FISICO, 2 * 8)
            .put(CANAL_LLAMANTE, 2)
            .put(MEDIO_ACCESO, 2)
            .put(SERVICIO_PRODUCTO, 4)
            .put(IDIOMA, 2)
            .put(USUARIO, 8)
            .put(FECHA, 14)
            .put(UNKNOW_FIELD, 5 * 4)
            .put(AUTORIZACION, 9)
            .put(CODIGO_RETORNO, 2)
            .put(CODIGO_ERROR, 8)
            .put(DESCRIPCION_ERROR, 4 * 20)
            .put(TIPO_SALIDA_DATOS, 2)
            .build();

    /**
     * Same first seventeen fields as QP02, through fecha. The unknowField block is replaced by
     * currency, client and contract identifiers and an authorization version, for a total width of
     * 259.
     */
    private static final Map<String, Integer> QP04 = ImmutableMap.<String, Integer>builder()
            .put(TRANSACTION_NAME, 8)
            .put(TIPO, 2)
            .put(SUBTIPO, 2)
            .put(VERSION, 2)
            .put(PAIS, 2)
            .put(BANCO_FISICO, 4)
            .put(OFICINA_FISICA, 4)
            .put(PUESTO, 4)
            .put(BANCO_OPERATIVO, 4)
            .put(OFICINA_OPERATIVA, 4)
            .put(ORIGEN_FISICO, 2 * 8)
            .put(CANAL_LLAMANTE, 2)
            .put(MEDIO_ACCESO, 2)
            .put(SERVICIO_PRODUCTO, 4)
            .put(IDIOMA, 2)
            .put(USUARIO, 8)
            .put(FECHA, 14)
            .put("divisaBase", 3)
            .put("divisaSecundaria", 3)
            .put(TIPO_IDENTIFICADOR_CLIENTE, 1)
            .put(IDENTIFICADOR_CLIENTE, 25)
            .put(IDENTIFICADOR_CONTRATO, 40)
            .put(VERSION_AUTORIZACION, 2)
            .put(AUTORIZACION, 9)
            .put(CODIGO_RETORNO, 2)
            .put(CODIGO_ERROR, 8)
            .put(DESCRIPCION_ERROR, 4 * 20)
            .put(TIPO_SALIDA_DATOS, 2)
            .build();

    /**
     * Extends the QP04 layout with request and service identifiers, application and user-agent
     * fields, a MAC, remaining time and an extra error code before the error description. The
     * widths add up to 607.
     */
    private static final Map<String, Integer> QP06 = ImmutableMap.<String, Integer>builder()
            .put("TRANSACTION_NAME", 8)
            .put(TIPO, 2)
            .put(SUBTIPO, 2)
            .put(VERSION, 2)
            .put(PAIS, 2)
            .put(BANCO_FISICO, 4)
            .put(OFICINA_FISICA, 4)
            .put(PUESTO, 4)
            .put(BANCO_OPERATIVO, 4)
            .put(OFICINA_OPERATIVA, 4)
            .put(ORIGEN_FISICO, 2 * 8)
            .put(CANAL_LLAMANTE, 2)
            .put(MEDIO_ACCESO, 2)
            .put(SERVICIO_PRODUCTO, 4)
            .put(IDIOMA, 2)
            .put(USUARIO, 8)
            .put(FECHA, 14)
            .put("divisaBase", 3)
            .put("divisaSecundaria", 3)
            .put("identificadorPeticion", 3 * 12)
            .put("identificadorServicio", 25)
            .put(TIPO_IDENTIFICADOR_CLIENTE, 1)
            .put(IDENTIFICADOR_CLIENTE, 25)
            .put(IDENTIFICADOR_CONTRATO, 40)
            .put(VERSION_AUTORIZACION, 2)
            .put(AUTORIZACION, 9)
            .put("aap", 12)
            .put("app", 12)
            .put("origenAAP", 12)
            .put("agenteUsuario", 200)
            .put("codigoUsuarioLogado", 25)
            .put("mac", 16)
            .put("tiempoRestante", 6)
            .put(CODIGO_RETORNO, 2)
            .put(CODIGO_ERROR, 8)
            .put("codigoUUAAError", 4)
            .put(DESCRIPCION_ERROR, 4 * 20)
            .put(TIPO_SALIDA_DATOS, 2)
            .build();

    /**
     * A different shape from the QP layouts: it has no transaction name, country or language, a
     * single banco and oficina pair, and fecha placed before usuario. Several widths also change:
     * puesto 2, canal and medio 4, codigoRetorno 1 and descripcionError 90. The total is 228.
     */
    private static final Map<String, Integer> AA03 = ImmutableMap.<String, Integer>builder()
            .put(TIPO, 2)
            .put(SUBTIPO, 2)
            .put(VERSION, 2)
            .put("banco", 4)
            .put("oficina", 4)
            .put(PUESTO, 2)
            .put(CANAL_LLAMANTE, 4)
            .put(MEDIO_ACCESO, 4)
            .put(SERVICIO_PRODUCTO, 4)
            .put(FECHA, 14)
            .put(USUARIO, 8)
            .put(TIPO_IDENTIFICADOR_CLIENTE, 1)
            .put(IDENTIFICADOR_CLIENTE, 25)
            .put(IDENTIFICADOR_CONTRATO, 40)
            .put(VERSION_AUTORIZACION, 2)
            .put(AUTORIZACION, 9)
            .put(CODIGO_RETORNO, 1)
            .put(CODIGO_ERROR, 8)
            .put(DESCRIPCION_ERROR, 90)
            .put(TIPO_SALIDA_DATOS, 2)
            .build();

    /**
     * The keys are String literals, so a lookup matches only a String-equal argument, because
     * String.equals rejects a CharSequence of any other class even when its characters match.
     */
    public static final Map<CharSequence, Map<String, Integer>> HEADERS = ImmutableMap
            .<CharSequence, Map<String, Integer>>builder()
            .put("QP02", QP02)
            .put("QP04", QP04)
            .put("QP06", QP06)
            .put("AA03", AA03)
            .build();

}
