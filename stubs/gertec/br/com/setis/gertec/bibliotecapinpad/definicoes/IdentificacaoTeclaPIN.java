/*
 * Stand-in for the Gertec pinpad SDK's IdentificacaoTeclaPIN (package
 * br.com.setis.gertec.bibliotecapinpad.definicoes): the names of the PIN-entry keys, written from
 * the key names PPFragmentGpos720 uses. Not part of the library.
 */
package br.com.setis.gertec.bibliotecapinpad.definicoes;

public enum IdentificacaoTeclaPIN {
    TECLA_0,
    TECLA_1,
    TECLA_2,
    TECLA_3,
    TECLA_4,
    TECLA_5,
    TECLA_6,
    TECLA_7,
    TECLA_8,
    TECLA_9,
    TECLA_CONFIRMA,
    TECLA_CANCELA,
    TECLA_VOLTA
}
