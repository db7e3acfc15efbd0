/*
 * Mutable holder for one JSON value, with a Lombok-generated constructor, getter and setter.
 */
package com.rensatec.arch.qe.vbank.stub.data;

import com.jsoniter.any.Any;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@AllArgsConstructor
@Getter
@Setter
public class Entity
{
	private Any value;
}
