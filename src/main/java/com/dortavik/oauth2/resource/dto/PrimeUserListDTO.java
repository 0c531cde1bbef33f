/*
 * Carries a list of PrimeUser records, a list of string-keyed summary maps and an employee count,
 * with Lombok-generated accessors and constructors.
 */
package com.dortavik.oauth2.resource.dto;

import com.dortavik.oauth2.resource.model.PrimeUser;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;
import java.util.Map;

@Setter
@Getter
@AllArgsConstructor
@NoArgsConstructor
public class PrimeUserListDTO {
    List<PrimeUser> primeUsers;
    List<Map<String, String>> summary;
    int totalEmployees;
}
